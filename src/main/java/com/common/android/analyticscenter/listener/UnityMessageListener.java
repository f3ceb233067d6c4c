package com.common.android.analyticscenter.listener;

import com.common.android.message.MessageSender;

/**
 * 由宿主实现 (UnitySendMessage)
 */
public interface UnityMessageListener extends MessageSender {
}
