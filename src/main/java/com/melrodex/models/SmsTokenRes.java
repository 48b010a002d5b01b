/*
 * Response bean holding a sender number, an encrypted message and a token id as plain strings; the
 * message is stored exactly as received, and nothing here decrypts or checks it.
 */
package com.melrodex.models;

public class SmsTokenRes {

    private String senderNo;
    private String encryptedMsg;
    private String tokenId;

    public String getEncryptedMsg() {
        return encryptedMsg;
    }

    public String getSenderNo() {
        return senderNo;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setEncryptedMsg(String encryptedMsg) {
        this.encryptedMsg = encryptedMsg;
    }

    public void setSenderNo(String senderNo) {
        this.senderNo = senderNo;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }
}
