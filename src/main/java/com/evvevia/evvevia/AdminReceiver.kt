package com.evvevia.evvevia

import android.app.admin.DeviceAdminReceiver

// The device-admin receiver that every device-owner call names.
class AdminReceiver : DeviceAdminReceiver()
