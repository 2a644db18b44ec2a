/*
 * Runs the MIDlet lifecycle through static methods and holds shared state: the sheet cache used by
 * FontSheet.getSheet, the font and character map for drawText, saved progress and display size.
 * init, called from the constructor, must set sMain before any resource loads, since every
 * resource read goes through sMain's class. Text is measured and drawn by drawText, wrapped to a
 * pixel width by wrapInto and truncateToWidth, and read from semicolon-separated resources by
 * readLines. Progress is five ints kept by saveGame and loadGame in a store that holds one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet
{
	protected final void destroyApp( boolean unconditional	)
	{
        GameMidlet.exit();
	}

	protected final void pauseApp()
	{
		GameMidlet.pause();
	}
   
	protected final void startApp()
	{
		GameMidlet.begin();
	}

	/**
	 * In pixels: charSpacing goes between glyphs but not after the last one, and spaceWidth is
	 * added for each space.
	 */
	public static int			charSpacing = -1, spaceWidth = 6;
	public	static MIDlet		sMain;

	public static GameLoopCanvas		gameCanvas;
	public static FontSheet	fontSheet;
	
	public static Random		rng = new Random();

	public static int languageCount = 1;

	// FOR LOADING
	public static String nameOverride = null;
		
	/**
	 * saveBet and saveCredits keep their current values when loadGame fails.
	 */
	public static int 			saveStage = 1, saveBonus = 0,
								saveReachedStage = 1, saveBet = 5, saveCredits = 50 ;
	/**
	 * Maps a character code to its glyph frame, filled by init from string 18; codes it does not
	 * set map to frame 0.
	 */
	public static byte			charIndex[] = new byte[0x80];
	/**
	 * Parallel arrays: slot i holds a sheet together with the lowercase path and the flags it was
	 * loaded with.
	 */
	public static String[]		cacheNames = new String[0];
	
	public static FontSheet[]	cacheSheets = new FontSheet[0];
	public static int[]			cacheFlags = new int[0];

	public static boolean		paused = false;
	
	public static int 	displayWidth = 0, displayHeight = 0;
	public static	boolean		firstStart = true;
	/**
	 * Gives 0..|n|-1 because abs is applied after the remainder; n 0 returns 0.
	 */
	public static final int randomInt( int n )
	{
		return(n == 0 ? 0 : Math.abs( rng.nextInt() % n ));
		
	}//public static final int randomInt( int n )

	/**
	 * Cached after the first nonzero result; the Device-Display-Height property wins, but
	 * gameCanvas must exist, since its height is evaluated as the default either way.
	 */
	public static final int getDisplayHeight() {

		if( displayHeight == 0 ) {
		
			displayHeight = readIntProperty( "Device-Display-Height", gameCanvas.getHeight() );
			
		}
		
		return(displayHeight);
		
	}

	public static final int getDisplayWidth()
	{
		if( displayWidth == 0 ) {
		
			displayWidth = readIntProperty( "Device-Display-Width", gameCanvas.getWidth() );
			
		}
		
		return(displayWidth);
		
	}
	
	/**
	 * n must equal the arrays' current length; slot n is left empty for the caller.
	 */
	public static final void growCache( int n )
	{
		FontSheet m[] = new FontSheet[ n+1 ];
		String	s[] = new String[ n+1 ];
		
		System.arraycopy( cacheNames, 0, s, 0, n );
		System.arraycopy( cacheSheets, 0, m, 0, n );
		
		int[]	x = new int[ n+1 ];
		System.arraycopy( cacheFlags, 0, x, 0, n );

		cacheNames = s;
		cacheSheets = m;
		cacheFlags = x;
		
	}
	
	public GameMidlet() {
	
		init( this );
		
	}//public GameMidlet() {

	public static final String[] wrapText( String text, int width )
	{
		Vector v = wrapInto( new Vector(), text, width );
		String[] s = new String[ v.size() ];
		
		for( int i = 0; i < s.length; i++ )	s[ i ] = (String)v.elementAt( i );
		
		return(s);
		
	}

	/**
	 * Set by truncateToWidth when a line ends at a newline, so that wrapInto also steps over that
	 * newline.
	 */
	public static boolean wrapped = false;
	
	/**
	 * Takes at most 30 characters after leading spaces, lets truncateToWidth cut them at a newline
	 * or word, and advances by the kept length: "AB", newline, "CD" yields "AB" (pos 3) and "CD".
	 * Empty text still adds one empty line.
	 */
	public static final Vector wrapInto( Vector v, String text, int width )
	{
		int pos = 0;
		
		do
		{
			// SKIP LEADING SPACES
			for( ; pos < text.length() && text.charAt( pos ) == ' '; pos++ );
			
			int len = Math.min( text.length(), pos+30 );
			
			String line = text.substring( pos, len );
			wrapped = false;

			line = truncateToWidth( line, width );
			
			pos += line.length()+(wrapped ? 1 : 0);
			
			v.addElement( line.trim() );
			
		} while( pos < text.length() );
			
		return(v);
		
	}
	
	public static final void exit()
	{
		if( gameCanvas != null ) gameCanvas.stop();
		gameCanvas = null;
		Display.getDisplay( sMain ).setCurrent( gameCanvas );
		sMain.notifyDestroyed();
		
	}

	/**
	 * Dropping every cache reference lets the images be collected; later getSheet calls reload
	 * them.
	 */
	public static final void clearCache()
	{
		cacheNames = new String[0];
		cacheSheets = new FontSheet[0];
		cacheFlags = new int[0];
		System.gc();
	}
	
	/**
	 * A match needs both the same flags and the exact name, which getSheet stores in lowercase.
	 */
	public static final FontSheet findCached( String n, int flags )
	{
		for( int i = 0; i < cacheNames.length; i++ )
		{
			if( flags != cacheFlags[ i ] ) continue;
			
			if( (0 == n.compareTo( cacheNames[ i ] )) )
				return(cacheSheets[ i ]);
		}
		
		return(null);
		
	}

	/**
	 * Builds a new sheet outside the cache on every call and returns one frame, null if that frame
	 * is empty.
	 */
	public static final Image getImage( String name, int flags, int frame )
	{
		FontSheet m = new FontSheet( flags, name );

		return( m.getFrame( frame )  );
		
	}
	
	/**
	 * A missing, empty or non-numeric property falls back to defaultValue.
	 */
	public static final int readIntProperty( String key, int defaultValue )
	{
		try
		{
			String s = sMain.getAppProperty( key );
			
			return( (s == null || s.length() <= 0 ? defaultValue : Integer.parseInt( s )) );
			
		} catch( Exception ex )
		{
		}
		
		return( defaultValue );

	}
	
	/**
	 * sMain comes first because the font load reads through it; the nth character of string 18
	 * draws frame n.
	 */
	public static final void init( MIDlet m )
	{
		sMain = m;
		fontSheet = FontSheet.getSheet( "/k13.hex" );

		String charTable = readString( 18 );

		for( int i = 0; i < charTable.length(); i++ )
			charIndex[ (byte)charTable.charAt( i ) ] = (byte)i;

	}
	
	/**
	 * An absent store gives an empty array and an exception, which resets stage, bonus and reached
	 * stage.
	 */
	public static final void loadGame() {

		try {
		
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( readRecord( "rms_data" ) ) );
		
			saveStage = dis.readInt();
			saveBonus = dis.readInt();
			saveReachedStage = dis.readInt();
			saveBet = dis.readInt();
			saveCredits = dis.readInt();
			
		} catch( Exception ex ) {
		
			saveStage = 1;
			saveBonus = 0;
			saveReachedStage = 1;
			
		}
		
	}
	
	/**
	 * Draws only when g is given and always returns the width in pixels; drawX 10000 centres the
	 * text: display 176 and width 60 give x 58.
	 */
	public static final int drawText( Graphics g, String text, int drawX, int drawY )
	{
		byte[] str = text.getBytes();
		
		if( drawX == 10000 )
		{
			drawX = getDisplayWidth()-drawText( null, text, 0, 0 );
			drawX >>= 1;
		}
		
		int thisX = drawX;
		
		for( int i = 0; i < str.length; i++ )
		{
			// SPACE
			if( str[ i ] == ' ' )
			{
				thisX += spaceWidth;
			}
			else
			{
				// The glyph's X offset plus its frame width is the advance.
				int n = charIndex[ str[ i ] ];
				
				// DRAW IF GRAPHICS IS GIVEN
				if( g != null )
					fontSheet.drawFrame( g, n, thisX, drawY );

				// CALCULATE NEW X-OFFSET
				thisX += fontSheet.offsetX[ n ]+fontSheet.getFrameWidth( n );
				
				if( i+1 < str.length )
					thisX += charSpacing;

			}
		} 

		return(thisX-drawX);
		
	}
	
	/**
	 * Palettes start with an entry-count byte (0 means 256, 768 bytes), other resources with a
	 * little-endian 16-bit size; any failure, such as a missing resource, returns null.
	 */
	public static final byte[] readResource( String name, boolean isPal )
	{
		try
		{
			byte[] buff;
			InputStream is = sMain.getClass().getResourceAsStream( name );
			int size = isPal ? ((is.read())*3) : ((is.read() & 255) | (is.read() << 8));
			
			FontSheet.readAll( is, buff = new byte[ size == 0 && isPal ? 768 : size ] );
			
			return(buff);
		
		} catch( Exception ex )
		{
		}
		
		return(null);
		
	}
	
	public static final byte[] readResource( String name )
	{
		// READ AS PALETTE DATA
		return( readResource( name, true ) );
	}
	
	/**
	 * Returns the first record, or an empty array if the store or record is missing.
	 */
	public static final byte[] readRecord( String name )
	{
		byte[] data = new byte[ 0 ];
		
		try
		{
			RecordStore rs = RecordStore.openRecordStore( name, false );
			RecordEnumeration re = rs.enumerateRecords( null, null, false );
		
			if( re.hasNextElement() )
				data = rs.getRecord( re.nextRecordId() );
			
			rs.closeRecordStore();
		
		} catch( Exception e ) {
		}
	
		return(data);
		
	}
	
	// LOAD DEFAULT DATA
	public static final byte[] readDefaultData() {

		try
		{
			InputStream is = sMain.getClass().getResourceAsStream( "/k45.hex" );
			// The length is a single byte, so at most 255 bytes are read.
			byte[] buff = new byte[ is.read() ];
			FontSheet.readAll( is, buff );
			return( buff );
		
		} catch( Exception ex )
		{
		}
		
		return(null);
		
	}
	
	public static final String readLines( int line, String name )
	{
		try
		{
			InputStream is = sMain.getClass().getResourceAsStream( name );
			String s = "";
			
			int c = is.read();
			while( c >= 0 )
			{
				if( (char)c == ';' )
				{
					if( --line < 0 ) break;
				}
				else
				{
					if( line == 0 && ((char)c != '\r') )
						s = s+(char)c;
				}
				c = is.read();
			}
			is.close();
		
			System.gc();
		
		return(s);
		
	} catch( Exception ex )
	{
	}
	return(null);
	
}
	
	public static final String readString( int id )
	{
		// Strings come from /k44.hex unless nameOverride names another resource.
		return( readLines( id, (nameOverride == null ? "/k44.hex" : nameOverride) ) );
	}

	/**
	 * Cuts at the first newline, then while too wide drops characters back to a space; with no
	 * space after index 0 it trims one character at a time, so a long word is cut mid-word.
	 * Trimming clears wrapped, so the newline starts wrapInto's next line.
	 */
	public static final String truncateToWidth( String s, int width )
	{
		int i = s.indexOf( "\n" );
		if( i >= 0 )
		{
			wrapped = true;
			
			s = s.substring( 0, i );
		}
		
		while( drawText( null, s, 0, 0 ) > width )
		{
			do
			{
				wrapped = false;
				
				s = s.substring( 0, s.length()-1 );
				
			} while( !s.endsWith( " " ) && s.length() > 1 && s.indexOf( " " ) > 0 );
							
		}
		return(s);
		
	}
	
	/**
	 * Reached stage is capped at PICTURE_COUNT+1: with a count of 3, stage 5 saves reached 4; the
	 * ints go out in loadGame's read order.
	 */
	public static final void saveGame() {
		
		// SAVE HIGHEST EXISTING LEVEL
		saveReachedStage = Math.max( saveReachedStage, saveStage );
		
		saveReachedStage = Math.min( saveReachedStage, 1+GameLoopCanvas.PICTURE_COUNT );
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( baos );
			
			out.writeInt( saveStage );
			out.writeInt( saveBonus );
			out.writeInt( saveReachedStage );
			out.writeInt( saveBet );
			out.writeInt( saveCredits );
			
			writeRecord( "rms_data", baos.toByteArray() );
			
		} catch( Exception ex )
		{
		}
		
	}
	
	public static final void pause()
	{
		paused = true;
	}

	/**
	 * Only the first start creates the canvas, loads progress and shows it; later calls, such as
	 * startApp after pauseApp, just set paused.
	 */
	public final static void begin() {
	
		if( firstStart ) {
		
			firstStart = false;
			
			gameCanvas = new GameLoopCanvas( 1 );
		
			loadGame();
			
			gameCanvas.start();
			Display.getDisplay( sMain ).setCurrent( gameCanvas );
			
		} else pause();
		
	}
	
	/**
	 * Deleting first leaves one record, the one readRecord returns; the error from deleting a
	 * missing store is ignored.
	 */
	public static final void writeRecord( String name, byte[] data )
	{
		try
		{
			RecordStore.deleteRecordStore( name );

		}
		catch( Exception ex )
		{
		}
		
		try
		{
			RecordStore rs = RecordStore.openRecordStore( name, true );
			
			rs.addRecord( data, 0, data.length );
			rs.closeRecordStore();
		
		} catch( Exception ex )
		{
		}
		
	}
	
}
