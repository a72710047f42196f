package com.taldelor.live.core.socketIO.nkzawa.socketio.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

import com.taldelor.live.core.socketIO.nkzawa.hasbinary.HasBinary;
import com.taldelor.live.core.socketIO.nkzawa.socketio.parser.Packet;
import com.taldelor.live.core.socketIO.nkzawa.socketio.parser.Parser;

final class SocketEmitEventTask implements Runnable {

    private Socket socket;
    private String eventName;
    private Object[] args;

    SocketEmitEventTask(Socket s, String e, Object[] args) {
        this.socket = s;
        this.eventName = e;
        this.args = args;
    }

    public final void run() {
        // Names found in Socket.events are handed off as they are and never built into a packet
        // here.
        if (Socket.events.containsKey(this.eventName)) {
            Socket.access$3400(this.socket, this.eventName, this.args);
        } else {
            // The list always holds at least the event name, so reading its last element cannot go
            // out of range.
            List<Object> list = new ArrayList<Object>(args.length + 1);
            list.add(this.eventName);
            list.addAll(Arrays.asList(this.args));

            JSONArray array = new JSONArray();
            for (Object arg : list) {
                array.put(arg);
            }
            // The type is decided before a trailing Ack is stripped.
            int type = HasBinary.hasBinary(array) ? Parser.BINARY_EVENT : Parser.EVENT;
            Packet<JSONArray> packet = new Packet<JSONArray>(type, array);

            Object lastArg = list.get(list.size() - 1);
            // A trailing Ack is stored under the current id and removed from the payload, and the
            // id is advanced. For example, with ids 5, ("chat", "hi", ack) sends ["chat","hi"]
            // with id 5, and ids becomes 6.
            if (lastArg instanceof Ack) {
                Socket.logger.fine(String.format("emitting packet with ack id %d", new Object[] {Integer.valueOf(this.socket.ids)}));
                this.socket.acks.put(this.socket.ids, (Ack)list.remove(list.size() - 1));
                packet.data = Socket.remove((JSONArray) array, array.length() - 1);
                packet.id = this.socket.ids;
                ++this.socket.ids;
            }

            if (this.socket.connected) {
                Socket.access$5600(this.socket, packet);
            } else {
                // While not connected, packets are queued in order in sendBuffer.
                this.socket.sendBuffer.add(packet);
            }

        }
    }
}
