/*
 * Reports call lifecycle events and received messages to a remote log through NetworkEngine. Each
 * public method names its event, and the send overloads put that name under the "type" key of a
 * parameter map. The map then goes to NetworkEngine's singleton sendAudioWebLog with a null second
 * argument. One instance is created eagerly and shared through getSingleton, and the private
 * constructor keeps code outside the class from making others.
 */
package com.fenlabex.service;

public class AudioWebLog {
    
    private static AudioWebLog sSingleton = new AudioWebLog();
    
    public static AudioWebLog getSingleton() {
        return sSingleton;
    }
    
    private AudioWebLog() {
        
    }
    
    public void callerRing() {
        send("callerRing");
    }
    
    public void calleeRing() {
        send("calleeRing");
    }
    
    public void callerJoin() {
        send("callerJoin");
    }
    
    public void calleeJoin() {
        send("calleeJoin");
    }
    
    public void calleeAnswer() {
        send("calleeAnswer");
    }
    
    public void calleeDecline() {
        send("calleeDecline");
    }
    
    public void callerAnswer() {
        send("callerAnswer");
    }
    
    public void callerTurnConnect() {
        send("callerTurnConnect");
    }
    
    public void calleeTurnConnect() {
        send("calleeTurnConnect");
    }
    
    public void callerTurnConnectEnd() {
        send("callerTurnConnectEnd");
    }
    
    public void calleeTurnConnectEnd() {
        send("calleeTurnConnectEnd");
    }
    
    public void callerStartTalking() {
        send("callerStartTalking");
    }
    
    public void calleeStartTalking() {
        send("calleeStartTalking");
    }
    
    public void callerEndTalking() {
        send("callerEndTalking");
    }
    
    public void calleeEndTalking() {
        send("calleeEndTalking");
    }
    
    public void callerEndCalling() {
        send("callerEndCalling");
    }
    
    public void calleeEndCalling() {
        send("calleeEndCalling");
    }
    
    public void callerWebrtcChannelDisconnect() {
        send("callerWebrtcChannelDisconnect");
    }
    
    public void calleeWebrtcChannelDisconnect() {
        send("calleeWebrtcChannelDisconnect");
    }
    
    /**
     * Puts msg_id, from and to in the map alongside the "type" key that send adds.
     */
    public void messageReceived(long msgId, int from, int to) {
        NetworkEngine.ParamMap urlParams = new NetworkEngine.ParamMap();
        urlParams.put("msg_id", msgId);
        urlParams.put("from", from);
        urlParams.put("to", to);
        send("messageReceived", urlParams);
    }
    
    private void send(String type) {
        send(type, null);
    }
    
    /**
     * Event-only calls pass null, so a fresh map is created here and every logged event still
     * carries its "type" entry.
     */
    private void send(String type, NetworkEngine.ParamMap urlParams) {
        if (urlParams == null) {
            urlParams = new NetworkEngine.ParamMap();
        }
        urlParams.put("type", type);
        send(urlParams);
    }
    
    private void send(NetworkEngine.ParamMap urlParam) {
        NetworkEngine.getSingleton().sendAudioWebLog(urlParam, null);
    }
    
}
