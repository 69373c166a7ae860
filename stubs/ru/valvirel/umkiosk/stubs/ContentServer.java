package ru.valvirel.umkiosk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Stands in for the publisher's content server (R.string.url) on the JDK's HTTP server: serves the
// files of a folder by path; a request for X.zip where only the folder X exists gets that folder
// zipped on the fly (entries relative to X); anything else is 404.
// Run: java -cp <classes> ru.valvirel.umkiosk.stubs.ContentServer stubs/content 8642
public class ContentServer {
	private final HttpServer server;
	private final File root;

	private ContentServer( File root , int port ) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create( new InetSocketAddress( port ) , 0 );
		server.createContext( "/" , this::handle );
		server.start();
	}

	public static ContentServer start( File root , int port ) throws IOException {
		return new ContentServer( root , port );
	}

	public void stop() {
		server.stop( 0 );
	}

	public static void main( String[] args ) throws IOException {
		start( new File( args[ 0 ] ) , Integer.parseInt( args[ 1 ] ) );
		System.out.println( "serving " + args[ 0 ] + " on port " + args[ 1 ] );
	}

	private void handle( HttpExchange exchange ) throws IOException {
		try {
			File file = new File( root , exchange.getRequestURI().getPath() ).getCanonicalFile();
			File folder = new File( file.getPath().replaceFirst( "\\.zip$" , "" ) );
			boolean inside = ( file.getPath() + File.separator ).startsWith( root.getPath() + File.separator );
			byte[] body = null;
			if( inside && file.isFile() ) {
				body = Files.readAllBytes( file.toPath() );
			} else if( inside && file.getName().endsWith( ".zip" ) && folder.isDirectory() ) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try( ZipOutputStream zip = new ZipOutputStream( bytes ) ) {
					addFolder( zip , folder , "" );
				}
				body = bytes.toByteArray();
			}
			if( body == null ) {
				exchange.sendResponseHeaders( 404 , -1 );
			} else {
				exchange.sendResponseHeaders( 200 , body.length );
				try( OutputStream out = exchange.getResponseBody() ) {
					out.write( body );
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static void addFolder( ZipOutputStream zip , File folder , String prefix ) throws IOException {
		File[] files = folder.listFiles();
		if( files == null ) return;
		for( File f : files ) {
			if( f.isDirectory() ) {
				addFolder( zip , f , prefix + f.getName() + "/" );
			} else {
				zip.putNextEntry( new ZipEntry( prefix + f.getName() ) );
				zip.write( Files.readAllBytes( f.toPath() ) );
				zip.closeEntry();
			}
		}
	}
}
