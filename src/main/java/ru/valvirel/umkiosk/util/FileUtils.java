package ru.valvirel.umkiosk.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.valvirel.umkiosk.DownloadTask;

public final class FileUtils {
	private FileUtils() {
	}

	// the number on the first line of the file, -1 when it is missing, unreadable or not a number
	public static int readInt( File file ) {
		try( Scanner sc = new Scanner( file , "UTF-8" ) ) {
			return sc.hasNextLine() ? Integer.parseInt( sc.nextLine().trim() ) : -1;
		} catch( Exception e ) {
			return -1;
		}
	}

	public static void writeText( String path , String text ) {
		try( Writer w = new OutputStreamWriter( new FileOutputStream( path ) , StandardCharsets.UTF_8 ) ) {
			w.write( text );
		} catch( IOException e ) {
			Log.w( "FileUtils" , "cannot write " + path , e );
		}
	}

	// deletes a file or a folder with everything in it; a missing file is no error
	public static void delete( File file ) {
		File[] children = file.listFiles();
		if( children != null ) {
			for( File child : children ) {
				delete( child );
			}
		}
		file.delete();
	}

	// opens the address for reading; any answer but 200 is an IOException
	public static HttpURLConnection connect( URL url ) throws IOException {
		HttpURLConnection connection = ( HttpURLConnection ) url.openConnection();
		connection.setConnectTimeout( 15000 );
		connection.setReadTimeout( 15000 );
		int code = connection.getResponseCode();
		if( code != HttpURLConnection.HTTP_OK ) {
			connection.disconnect();
			throw new IOException( "HTTP " + code + " for " + url );
		}
		return connection;
	}

	// fetches the address into the file; the file is left only when complete
	public static void download( URL url , File file ) throws IOException {
		HttpURLConnection connection = connect( url );
		try( InputStream in = connection.getInputStream() ; OutputStream out = new FileOutputStream( file ) ) {
			byte[] buffer = new byte[ 8192 ];
			int n;
			while( ( n = in.read( buffer ) ) != -1 ) {
				out.write( buffer , 0 , n );
			}
		} catch( IOException e ) {
			file.delete();
			throw e;
		} finally {
			connection.disconnect();
		}
	}

	// unpacks the archive into dir; with a task, its progress goes from progressBase up to 101 and
	// unpacking stops once its state is -1 (as it does when the thread is interrupted)
	public static void unzip( File zip , String dir , int progressBase , DownloadTask task ) throws IOException {
		File root = new File( dir ).getCanonicalFile();
		root.mkdirs();
		try( ZipFile zipFile = new ZipFile( zip ) ) {
			long total = 0;
			for( Enumeration< ? extends ZipEntry > e = zipFile.entries() ; e.hasMoreElements() ; ) {
				total += Math.max( 0L , e.nextElement().getSize() );
			}
			long done = 0;
			byte[] buffer = new byte[ 8192 ];
			for( Enumeration< ? extends ZipEntry > e = zipFile.entries() ; e.hasMoreElements() ; ) {
				ZipEntry entry = e.nextElement();
				File target = new File( root , entry.getName() ).getCanonicalFile();
				if( !target.getPath().startsWith( root.getPath() + File.separator ) ) {
					continue;
				}
				if( entry.isDirectory() ) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try( InputStream in = new BufferedInputStream( zipFile.getInputStream( entry ) ) ; OutputStream out = new FileOutputStream( target ) ) {
					int n;
					while( ( n = in.read( buffer ) ) != -1 ) {
						if( ( task != null && task.state == -1 ) || Thread.currentThread().isInterrupted() ) {
							return;
						}
						out.write( buffer , 0 , n );
						done += n;
						if( task != null && total > 0 ) {
							task.progress = progressBase + ( int ) ( ( 101 - progressBase ) * Math.min( done , total ) / total );
						}
					}
				}
			}
		}
		if( task != null ) {
			task.progress = 101;
		}
	}
}
