// Stand-in for the PortSip SIP SDK's event interface (com.portsip), which is not served here: every event
// the SDK raises to the app (SipService implements all of them).
package com.portsip;

public interface OnPortSIPEvent {

    void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);

    void onInviteTrying(long sessionId);

    void onInviteRinging(long sessionId, String statusText, int statusCode);

    void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);

    void onInviteFailure(long sessionId, String reason, int code);

    void onInviteUpdated(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);

    void onInviteConnected(long sessionId);

    void onInviteBeginingForward(String forwardTo);

    void onInviteClosed(long sessionId);

    void onRemoteHold(long sessionId);

    void onRemoteUnHold(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);

    void onReceivedRefer(long sessionId, long referId, String to, String from, String referSipMessage);

    void onReferAccepted(long referId);

    void onReferRejected(long referId, String reason, int code);

    void onTransferTrying(long referId);

    void onTransferRinging(long referId);

    void onACTVTransferSuccess(long sessionId);

    void onACTVTransferFailure(long sessionId, String reason, int code);

    void onReceivedSignaling(long sessionId, String message);

    void onSendingSignaling(long sessionId, String message);

    void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount);

    void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount);

    void onRecvDtmfTone(long sessionId, int tone);

    void onRecvOptions(String optionsMessage);

    void onRecvInfo(String infoMessage);

    void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject);

    void onPresenceOnline(String fromDisplayName, String from, String stateText);

    void onPresenceOffline(String fromDisplayName, String from);

    void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData, int messageDataLength);

    void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to, String mimeType, String subMimeType, byte[] messageData, int messageDataLength);

    void onSendMessageSuccess(long sessionId, long messageId);

    void onSendMessageFailure(long sessionId, long messageId, String reason, int code);

    void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from, String toDisplayName, String to);

    void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String reason, int code);

    void onPlayAudioFileFinished(long sessionId, String fileName);

    void onPlayVideoFileFinished(long sessionId);

    void onReceivedRTPPacket(long sessionId, boolean isAudio, byte[] rtpPacket, int packetSize);

    void onSendingRTPPacket(long sessionId, boolean isAudio, byte[] rtpPacket, int packetSize);

    void onAudioRawCallback(long sessionId, int callbackType, byte[] data, int dataLength, int samplingFreqHz);

    void onVideoRawCallback(long sessionId, int callbackType, int width, int height, byte[] data, int dataLength);

    void onRegisterFailure(String reason, int code);

    void onRegisterSuccess(String reason, int code);
}
