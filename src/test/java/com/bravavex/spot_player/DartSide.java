/*
 * Talks to MainActivity's Flutter engine through its binary messenger as Dart code would,
 * prefixing every channel name with the app's package path. call sends a method call and returns a
 * Reply that records whichever result callback fires. listen attaches an Events sink that collects
 * every stream event, and cancel ends that stream. Replies can come later than call returns, so
 * tests read count to tell a pending reply from an answered one.
 */
package com.bravavex.spot_player;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The Dart side of the Flutter stand-in, for the start and the tests. */
final class DartSide {
    /**
     * With this prefix, call on the display channel targets com.bravavex.spot_player/display.
     */
    static final String PREFIX = "com.bravavex.spot_player/";

    /** A method call's reply: its value, its error code, or notImplemented; count says how many came. */
    static final class Reply implements MethodChannel.Result {
        Object value;
        String errorCode;
        boolean notImplemented;
        int count;

        @Override
        public void success(Object result) {
            value = result;
            count++;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            count++;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            count++;
        }

        @Override
        public String toString() {
            // An error takes precedence over notImplemented, which takes precedence over the
            // value, so an error reply prints as, for example, error APK_NOT_FOUND.
            return errorCode != null ? "error " + errorCode : notImplemented ? "notImplemented" : String.valueOf(value);
        }
    }

    /**
     * Collects every successful event in arrival order, for later comparison by the tests.
     */
    static final class Events implements EventChannel.EventSink {
        final List<Object> received = new ArrayList<>();

        @Override
        public void success(Object event) {
            received.add(event);
        }
    }

    final BinaryMessenger messenger;

    DartSide(MainActivity activity) {
        messenger = activity.flutterEngine.getDartExecutor().getBinaryMessenger();
    }

    Reply call(String channel, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        messenger.send(PREFIX + channel, new MethodCall(method, arguments), reply);
        // The reply is returned before any answer arrives, so count stays 0 while the handler
        // holds its answer back, as in the display-mode switch tests.
        return reply;
    }

    Events listen(String channel) {
        Events events = new Events();
        messenger.listen(PREFIX + channel, null, events);
        return events;
    }

    void cancel(String channel) {
        messenger.cancel(PREFIX + channel, null);
    }
}
