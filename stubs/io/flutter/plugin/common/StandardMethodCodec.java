// Stand-in for the Flutter engine (io.flutter.*), which no registry serves: only the members the project calls.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Method calls and their result envelopes in the standard codec: 0 then the value, or 1 then code, message, details. */
public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec(StandardMessageCodec.INSTANCE);
    private final StandardMessageCodec codec;

    public StandardMethodCodec(StandardMessageCodec codec) {
        this.codec = codec;
    }

    public ByteBuffer encodeMethodCall(MethodCall call) {
        StandardMessageCodec.Out out = new StandardMessageCodec.Out();
        codec.writeValue(out, call.method);
        codec.writeValue(out, call.arguments);
        return out.toBuffer();
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        ByteBuffer in = message.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        Object method = codec.readValue(in);
        Object arguments = codec.readValue(in);
        if (!(method instanceof String) || in.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new MethodCall((String) method, arguments);
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        StandardMessageCodec.Out out = new StandardMessageCodec.Out();
        out.write(0);
        codec.writeValue(out, result);
        return out.toBuffer();
    }

    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        StandardMessageCodec.Out out = new StandardMessageCodec.Out();
        out.write(1);
        codec.writeValue(out, code);
        codec.writeValue(out, message);
        codec.writeValue(out, details);
        return out.toBuffer();
    }

    /** Calls back success or error for an envelope; a null envelope is not-implemented. */
    public void decodeEnvelope(ByteBuffer envelope, MethodChannel.Result result) {
        if (envelope == null) {
            result.notImplemented();
            return;
        }
        ByteBuffer in = envelope.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // Any first byte other than 0 is read as an error, with no check for leftover bytes or a
        // String code; Flutter's decodeEnvelope rejects such envelopes, returning the value or
        // throwing FlutterException rather than calling a Result.
        if (in.get() == 0) {
            result.success(codec.readValue(in));
        } else {
            Object code = codec.readValue(in);
            Object message = codec.readValue(in);
            result.error((String) code, (String) message, codec.readValue(in));
        }
    }
}
