/*
 * Kinds of chat message content, kept in ChatMessageItem's type.
 */
package com.drabenia.eqall.chat2;

public enum ContentType {
    Info,
    Image,
    Music,
    Text,
    Video,
    Other,
    File
}
