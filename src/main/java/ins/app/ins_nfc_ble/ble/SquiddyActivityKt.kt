package ins.app.ins_nfc_ble.ble

/**
 * Package-level state read and written by SquiddyActivity; it persists between activity instances.
 */
internal var connected = false

internal var deviceName = ""
internal var deviceType = ""

internal var disconnectTxt = ""

internal var deviceAddress = ""

/**
 * Created once for the module and reused by every show.
 */
internal val loadingDialog = showLoading()
