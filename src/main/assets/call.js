// Calls between two ids: each page registers its id with a PeerJS-protocol relay, the caller sends
// its offer to the callee's id and the callee answers any offer it receives. Candidates travel
// inside the descriptions, which are sent once gathering is complete.
var relay = 'wss://0.peerjs.com/peerjs?key=peerjs';
var socket, pc, localStream;
var streamReady = navigator.mediaDevices.getUserMedia(media).then(function (stream) {
    localStream = stream;
    document.getElementById('local').srcObject = stream;
});

function send(message) {
    if (socket && socket.readyState == WebSocket.OPEN) socket.send(JSON.stringify(message));
}

function init(id) {
    socket = new WebSocket(relay + '&id=' + encodeURIComponent(id) + '&token=' + Math.random().toString(36).slice(2));
    socket.onmessage = function (event) {
        var message = JSON.parse(event.data);
        if (message.type == 'OFFER') answer(message.src, message.payload);
        else if (message.type == 'ANSWER' && pc) pc.setRemoteDescription(message.payload);
    };
    setInterval(function () { send({type: 'HEARTBEAT'}); }, 5000);
}

function connect(id, type) {
    pc = new RTCPeerConnection({iceServers: [{urls: 'stun:stun.l.google.com:19302'}]});
    localStream.getTracks().forEach(function (track) { pc.addTrack(track, localStream); });
    pc.ontrack = function (event) { document.getElementById('remote').srcObject = event.streams[0]; };
    pc.onicecandidate = function (event) {
        if (!event.candidate) send({type: type, dst: id, payload: pc.localDescription});
    };
    pc.onconnectionstatechange = function () {
        if (pc.connectionState == 'connected') Android.onPeerConnected();
    };
}

function startCall(id) {
    streamReady.then(function () {
        connect(id, 'OFFER');
        return pc.createOffer();
    }).then(function (offer) { return pc.setLocalDescription(offer); });
}

function answer(id, offer) {
    streamReady.then(function () {
        connect(id, 'ANSWER');
        return pc.setRemoteDescription(offer);
    }).then(function () { return pc.createAnswer(); })
      .then(function (description) { return pc.setLocalDescription(description); });
}

function toggleAudio(enabled) {
    streamReady.then(function () {
        localStream.getAudioTracks().forEach(function (track) { track.enabled = enabled == 'true'; });
    });
}

function toggleVideo(enabled) {
    streamReady.then(function () {
        localStream.getVideoTracks().forEach(function (track) { track.enabled = enabled == 'true'; });
    });
}
