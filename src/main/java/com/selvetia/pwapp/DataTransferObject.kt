package com.selvetia.pwapp

import androidx.lifecycle.MutableLiveData

data class NotificationBody(val notificationId: String?, val clientId: String?)

/** Hands the ids of the last push message from the messaging service's thread to the app. */
object DataTransferObject {
    val notificationBody = MutableLiveData<NotificationBody>()

    fun setNotificationBody(body: NotificationBody) = notificationBody.postValue(body)
}
