package ins.app.ins_nfc_ble.ble

/**
 * Private to this file, so it is separate from SquiddyActivity's state.
 */
private var connected = false

private var deviceName = ""
private var deviceType = ""

private var disconnectTxt = ""

private var deviceAddress = ""

private val loadingDialog = showLoading()
