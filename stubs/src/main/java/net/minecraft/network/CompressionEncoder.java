// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.zip.Deflater;

/** Below the threshold a packet goes out as a zero length then its bytes; above it, its length then deflated bytes. */
public class CompressionEncoder extends MessageToByteEncoder<ByteBuf> {
    private final Deflater deflater = new Deflater();
    private int threshold;

    public CompressionEncoder(int threshold) {
        this.threshold = threshold;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        FriendlyByteBuf buf = new FriendlyByteBuf(out);
        byte[] data = new byte[in.readableBytes()];
        in.readBytes(data);
        if (data.length < threshold) {
            buf.writeVarInt(0).writeBytes(data);
            return;
        }
        buf.writeVarInt(data.length);
        deflater.setInput(data);
        deflater.finish();
        byte[] chunk = new byte[8192];
        while (!deflater.finished()) out.writeBytes(chunk, 0, deflater.deflate(chunk));
        deflater.reset();
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }
}
