/*
 * Stand-in for the sign-in service's profile picture host, https://photos.google.example/photos/… (the photo URL
 * of the Google Sign-In stand-in's account), which can't be had here. The test JVM's hosts file sends the name to
 * ApiServer's HTTPS server, which hands the path here. Each path is one account's picture: a solid-colour PNG,
 * its colour computed from the path.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class ProfilePhotos {

    /** A picture's side, in pixels. */
    private static final int SIDE = 96;

    private ProfilePhotos() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        BufferedImage photo = new BufferedImage(SIDE, SIDE, BufferedImage.TYPE_INT_RGB);
        int colour = exchange.getRequestURI().getPath().hashCode() & 0xFFFFFF;
        for (int x = 0; x < SIDE; x++) {
            for (int y = 0; y < SIDE; y++) photo.setRGB(x, y, colour);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(photo, "png", png);
        ApiServer.send(exchange, 200, "image/png", png.toByteArray());
    }
}
