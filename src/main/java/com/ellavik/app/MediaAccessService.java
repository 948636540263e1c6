/*
 * Declares a notification listener service that overrides no callbacks.
 */
package com.ellavik.app;

import android.service.notification.NotificationListenerService;

public class MediaAccessService extends NotificationListenerService {}
