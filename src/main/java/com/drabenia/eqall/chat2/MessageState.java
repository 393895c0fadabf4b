package com.drabenia.eqall.chat2;

/**
 * State of a chat message. The constants follow the engine's ChatMessage.State in its order, so
 * the engine's toInt() value is the ordinal here.
 */
public enum MessageState {
    Idle,
    InProgress,
    Delivered,
    NotDelivered,
    FileTransferError,
    FileTransferDone,
    DeliveredToUser,
    Displayed,
    FileTransferInProgress;

    public static MessageState fromInt(int value) {
        return values()[value];
    }
}
