/*
 * Runs one WebRTC signaling exchange over a Conductor's PeerConnection. sendOffer creates an offer
 * through the Conductor's SDP observer. Incoming offer, answer and candidate messages arrive
 * through handleMessage, which applies each only in the signaling state that allows it. Outgoing
 * messages are wrapped with their type, the current target's id from WebRTCManager and an optional
 * payload, then passed to WebRTCManager. Counters record the kinds of candidates received, and
 * getIceConnectionState maps the ICE state onto WebRTCManager's SignalState.
 */
package com.fenlabex.baseinfo;

import android.util.Log;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.AudioWebLog;
import com.fenlabex.utils.LogUtility;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class RTCConversation {
	/**
	 * Built with this conversation as owner; every method here works through its pc field and SDP
	 * observer.
	 */
	Conductor conductor = new Conductor(this);
	/**
	 * Reports success without touching the conductor.
	 */
	public boolean initPlayOutAndRecording(){
		return true;
	}
	public void Close(){
		conductor.Close();
	}
	public void sendOffer(){
            if (LogUtility.isEnable()) {
                LogUtility.trace("send offer");
            }
		conductor.pc.createOffer(conductor.getSdpObserver(), new MediaConstraints());
	}
	/**
	 * Nothing is sent when WebRTCManager has no target, and a null data leaves out the payload
	 * key. Errors are logged, not thrown, so callers cannot tell whether the message went out.
	 */
	public void sendPeerMessage(String type,FastJSONObject data){
            try {
                FastJSONObject dict = new FastJSONObject();
                dict.put("type", type);
                if (WebRTCManager.getSingleton().getTarget() != null) {
                    dict.put("to", WebRTCManager.getSingleton().getTarget().getId());
                    if (data != null) {
                        dict.put("payload", data);
                    }
                    if (LogUtility.isEnable()) {
                        LogUtility.trace("send peer message:" + type + " data: " + data);
                    }
                    WebRTCManager.getSingleton().sendPeerMessage(type, dict.toString());
                }
            } catch (Throwable e) {
                LogUtility.error(e);
            }
	}
	/**
	 * receCandidateCount counts every candidate received and errorRaddr those addIceCandidate
	 * rejected; the next three count host, srflx and relay candidates found by text in the
	 * candidate line.
	 */
	int receCandidateCount;
	int errorRaddr;
	int hostGeneration;
	int srflxRaddr;
	int relayRaddr;
	public void handleMessage(String type,FastJSONObject payload){
            if (LogUtility.isEnable()) {
                LogUtility.trace("handle "+type);
            }
            // An offer is accepted only in STABLE state, where it sets the remote description and
            // creates an answer; in any other state it is only logged and dropped.
            if(type.equals("offer")){
                if(conductor.pc.signalingState() == PeerConnection.SignalingState.STABLE){
                    String sdp = payload.optString("sdp");
                    SessionDescription session_description = new SessionDescription(SessionDescription.Type.OFFER,sdp);
                    conductor.pc.setRemoteDescription(conductor.getSdpObserver(), session_description);			
                    conductor.pc.createAnswer(conductor.getSdpObserver(), new MediaConstraints());
                    AudioWebLog.getSingleton().calleeTurnConnect();
                }else{
                    if(conductor.pc.getRemoteDescription() == null){
                        if (LogUtility.isEnable()) {
                            LogUtility.trace("not offer remote session description");
                        }
                    }
                }
            }else if(type.equals("answer")){
                // An answer is applied only while a local offer is pending and no remote
                // description exists yet, so a repeated answer is ignored.
                if(conductor.pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER){
                    AudioWebLog.getSingleton().callerTurnConnect();
                    if (LogUtility.isEnable()) {
                        LogUtility.trace("setRemoteDescription");
                    }
                    String sdp = payload.optString("sdp");
                    SessionDescription session_description = new SessionDescription(SessionDescription.Type.ANSWER,sdp);
                    if(conductor.pc.getRemoteDescription() != null){
                        if (LogUtility.isEnable()) {
                            LogUtility.trace("conductor.pc.getRemoteDescription() != null");
                        }
                    }else{
                        if (LogUtility.isEnable()) {
                            LogUtility.trace("setRemoteDescription");
                        }
                        conductor.pc.setRemoteDescription(conductor.getSdpObserver(), session_description);
                        if (LogUtility.isEnable()) {
                            LogUtility.trace("setRemoteDescription success");
                        }
                    }
                }else{
                    if(conductor.pc.getRemoteDescription() == null){
                        if (LogUtility.isEnable()) {
                            LogUtility.trace("not offer local session description");
                        }
                    }else{
                        if (LogUtility.isEnable()) {
                            LogUtility.trace("if(conductor.pc.getRemoteDescription() != null)");
                        }
                    }
                }
            }else if(type.equals("candidate")){
                String sdp = payload.optString("candidate");
                // sdpMid comes from key "id" and the m-line index from "label".
                String sdpMid = payload.optString("id");
                int sdpMLineIndex = payload.optInt("label");
                IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
                receCandidateCount++;
                if (!conductor.pc.addIceCandidate(candidate)) {
                    errorRaddr ++;
                    Log.d("WebRTC", "添加Candidate错误");
                }
                // indexOf > 0 needs the phrase after the first character; each candidate adds to
                // at most one of the three counters, the first that matches.
                if(sdp.indexOf("host generation")>0){
                    hostGeneration++;
                    Log.d("WEBRTC", "添加 host generation");
                }else if(sdp.indexOf("srflx raddr")>0){
                    srflxRaddr ++;
                    Log.d("WEBRTC", "添加 srflx raddr");
                }else if(sdp.indexOf("relay raddr")>0){
                    relayRaddr ++;
                    Log.d("WEBRTC", "添加 relay raddr");
                }
            }else{
                LogUtility.error("Unknown message type:"+type);
            }
	}
	
	/**
	 * Any state other than COMPLETED or CONNECTED, such as NEW, CHECKING or FAILED, reports
	 * Disable.
	 */
	public WebRTCManager.SignalState getIceConnectionState(){
            PeerConnection.IceConnectionState iceConnectionState = conductor.pc.iceConnectionState();
            if(iceConnectionState == PeerConnection.IceConnectionState.COMPLETED){
                return WebRTCManager.SignalState.Enable;
            }else if(iceConnectionState == PeerConnection.IceConnectionState.CONNECTED){
                return WebRTCManager.SignalState.Busy;
            }else{
                return WebRTCManager.SignalState.Disable;
            }
	}
	public boolean Recording(){
		return conductor.Recording();
	}
}
