/*
 * Stand-in for the ad server's visit endpoint, which can't be had here: the URL in a tracked
 * fence's "visit_url". It listens on 127.0.0.1 at the port given on its command line, prints the
 * body of each POSTed transition on one line and answers 200.
 *
 * Run: java stubs/VisitServer.java 8765
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VisitServer
{
    public static void main( String[] args ) throws IOException
    {
        int port = Integer.parseInt( args[0] );
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
        server.createContext( "/", exchange -> {
            if( !"POST".equals( exchange.getRequestMethod() ) )
            {
                exchange.sendResponseHeaders( 405, -1 );
                exchange.close();
                return;
            }
            try( InputStream body = exchange.getRequestBody() )
            {
                String transition = new String( body.readAllBytes(), StandardCharsets.UTF_8 ).replaceAll( "\\s*\\R\\s*", " " );
                System.out.println( exchange.getRequestURI().getPath() + " " + transition );
            }
            exchange.sendResponseHeaders( 200, -1 );
            exchange.close();
        } );
        server.start();
        System.out.println( "Visit endpoint stand-in listening on http://127.0.0.1:" + port + "/" );
    }
}
