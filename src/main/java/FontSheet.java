/*
 * Turns a packed sprite resource into LCDUI images by building, for each frame, a paletted PNG in
 * memory and passing it to Image.createImage. load reads the length-prefixed resource and builds
 * one PLTE chunk that every frame shares; it comes from the file, from a recoloured copy made by
 * expandPalette, or from a replacement palette. Each frame then gets IHDR, an optional tRNS chunk,
 * an IDAT holding one uncompressed deflate block, and IEND, with fixed bytes taken from
 * chunkTemplate and crc32 run over the chunks it changes. The pixel checksums are stored in the
 * file, so mirroring selects the matching stored trailer instead of recomputing it. getSheet
 * caches sheets in GameMidlet's parallel arrays, keyed by lowercase path and flags.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontSheet
{
	/**
	 * Recolour factors and offsets for expandPalette's 16 mode, read once from GameLoopCanvas
	 * table slots 22 to 27. Each offset is (256-factor)*target*256, so (c*256*factor+offset)>>16
	 * blends colour c toward target by factor/256: factor 192, target 0 and c 200 give 150.
	 */
	public static final int	factorR = (GameLoopCanvas.readTableValue( 22 ) & 255);
	public static final int	factorG = (GameLoopCanvas.readTableValue( 23 ) & 255);
	public static final int	factorB = (GameLoopCanvas.readTableValue( 24 ) & 255),
								offsetR = ((256-factorR)*(GameLoopCanvas.readTableValue( 25 ) & 255)*0x100),
								offsetG = ((256-factorG)*(GameLoopCanvas.readTableValue( 26 ) & 255)*0x100),
								offsetB = ((256-factorB)*(GameLoopCanvas.readTableValue( 27 ) & 255)*0x100);
	
	// PNG PIECES: IHDR AT 0, tRNS AT 29, IDAT HEADER AT 42, IEND AT 49, PLTE HEADER AT 61
	public static final byte[]	chunkTemplate =
	{ (byte)137, 80, 78, 71, 13, 10, 26, 10, 0x00, 0x00, 0x00, 0x0D, 73, 72, 68, 82,
		   0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08,
		   0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		   0x01, 116, 82, 78, 83, 0x00, 0x40, (byte)0xE6, (byte)0xD8, 0x66, 0x49, 68, 65,
		   84, 120, (byte)0xDA, 0x01, 0x00, 0x00, 0x00, 0x00, 73, 69, 78, 68,
		   (byte)0xAE, 0x42, 0x60, (byte)0x82, 0x00, 0x00, 0x00, 0x00, 80, 76, 84, 69
	};
	
	/**
	 * Nominal sheet size from the header, used to mirror a frame's offsets when it is flipped.
	 */
	public	int			width, height;
	/**
	 * One image per frame; an entry stays null when its width or height is zero.
	 */
	public	Image[]		frames;
	/**
	 * Per-frame placement offsets, indexed like frames and added to the position in drawFrame and
	 * GameMidlet.drawText.
	 */
	public	byte[]		offsetX;
	public	byte[]		offsetY;

	/**
	 * Zero-pads the number to two digits: 7 reads /k07.hex.
	 */
	public FontSheet( int flags, int number )
	{
		load( flags, "/k"+(number < 10 ? "0" : "")+number+".hex" );
	}

	public FontSheet( int flags, String path )
	{
		load( flags, path );
	}
	
	/**
	 * Lookup table shared by all sheets, filled on the first crc32 call.
	 */
	public static long crcTable[];

	/**
	 * Computes the PNG CRC-32 (reflected polynomial 0xEDB88320) of buff[off..end) and returns it
	 * as an int for writeInt32; callers pass the range from chunk type to end of chunk data.
	 */
	public static final int crc32( int off, int end, byte[] buff ) {

		// BUILD CRC TABLE ON FIRST USE
		if( crcTable == null ) {
		
			long c;
			boolean lowBit;
			crcTable = new long[ 256 ];
			
			for( int i = 0; i < 256; i++ ) {
			
				c = i;
				for( int j = 7; j >= 0; j-- ) {
				
					lowBit = (c & 1) == 1;
					c >>= 1;
					if( lowBit ) c ^= 0xEDB88320L;
					
				}// end for (j)
				
				crcTable[ i ] = c;
				
			}// end for (i)
		
		}// end if
		
		long crc = 0xFFFFFFFFL;

		for( int i = off; i < end; i++ ) {
		
			// Masking with 0xFF cancels the sign extension of the Java byte.
			crc = (crc >> 8) ^ crcTable[ (int)((crc ^ buff[ i ]) & 0xFF) ];
			
		}
		
		return (int)(crc ^ 0xFFFFFFFFL);
		
	}
	
	/**
	 * Returns a recoloured copy of the palette at buff[4], whose entry count is buff[3] (0 means
	 * 256); bits 16 blends with the factors, bits 256 turns it grey, any other value copies
	 * unchanged.
	 */
	public final byte[] expandPalette( int bits, byte[] buff ) {

		int entries = (buff[ 3 ] & 255);
		if( entries == 0 ) entries = 256;
		
		byte[] palBuff = new byte[ entries*3 ];
		System.arraycopy( buff, 4, palBuff, 0, palBuff.length );
		
		for( int i = 0; i < palBuff.length/3; i++ ) {
			
			// GET COLOR
			int r = (palBuff[ 3*i+0 ] & 255) << 8,
				g = (palBuff[ 3*i+1 ] & 255) << 8,
				b = (palBuff[ 3*i+2 ] & 255) << 8;
			
			// Colours were shifted left by 8 so the products keep 8 fraction bits until the final
			// >>16.
			switch( bits ) {
			
			// 16-BIT DISPLAY
			case 16:
				palBuff[ 3*i+0 ] = (byte)(((r*factorR)+offsetR) >> 16);
				palBuff[ 3*i+1 ] = (byte)(((g*factorG)+offsetG) >> 16);
				palBuff[ 3*i+2 ] = (byte)(((b*factorB)+offsetB) >> 16);
				break;
			
			// GREYSCALE
			case 256:
				// Weights 38, 75 and 14 sum to 127, so grey spans 0 to 126: white gives
				// 127*255*256>>16 = 126.
				r = ((r*38)+(g*75)+(b*14)) >> 16;
				palBuff[ 3*i+0 ] = palBuff[ 3*i+1 ] = palBuff[ 3*i+2 ] = (byte)r;
				break;
			}
			
		}// end for (i)
		
		return palBuff;
		
	}
	
	/**
	 * Mirrors each pixel row in place; rows are w+1 bytes because each starts with a PNG filter
	 * byte, which the pre-increment and the +1 step skip. Returns 8, one stored trailer, so load
	 * can step to the mirrored variant's checksums.
	 */
	public final int flipHorizontal( byte[] buff, int off, int w, int h ) {

		off++;
		
		// w2 is swaps per row minus one; an odd middle pixel stays put, so w 5 makes 2 swaps.
		int pos1, pos2, w2 = (w/2)-1;
		byte tmp;
		
		for( int dy = h-1; dy >= 0; dy-- ) {
		
			pos1 = off;
			pos2 = off+w-1;
			
			for( int dx = w2; dx >= 0; dx-- ) {
			
				tmp = buff[ pos1 ];
				buff[ pos1++ ] = buff[ pos2 ];
				buff[ pos2-- ] = tmp;
				
			}// end for (dx)
			
			off += w+1;
			
		}// end for (dy)
		
		return 8;
		
	}
	
	/**
	 * Swaps pixel rows top with bottom, leaving each row's filter byte in place, and returns the
	 * same 8-byte trailer step.
	 */
	public final int flipVertical( byte[] buff, int off, int w, int h ) {

		off++;
		
		int pos1, pos2, h2 = (h/2)-1;
		byte tmp;
		
		int top = off;
		// bottom starts at the last row's pixels: w 10, h 4 gives off+33.
		int bottom = off+((w+1)*(h-1));
		
		for( int dy = h2; dy >= 0; dy-- ) {
		
			pos1 = top;
			pos2 = bottom;
			
			for( int dx = w-1; dx >= 0; dx-- ) {
			
				tmp = buff[ pos1 ];
				buff[ pos1++ ] = buff[ pos2 ];
				buff[ pos2++ ] = tmp;
				
			}
			
			top += w+1;
			bottom -= w+1;
			
		}
		
		return 8;
		
	}
	
	public final int getFrameCount()
	{
		return frames == null ? 0 : frames.length;
	}
	
	public final Image getFrame( int idx )
	{
		return frames[ idx ];
	}
	
	/**
	 * Zero for an empty frame, so drawText then advances by the offset alone.
	 */
	public final int getFrameWidth( int idx )
	{
		return frames[ idx ] == null ? 0 : frames[idx].getWidth();
	}

	/**
	 * Flags: 0x100 grey, 0x10 tint, 0x200 palette from /k42.hex, 0x40 omits transparency, 0x20 and
	 * 0x400 mirror horizontally and vertically. A missing resource leaves frames null, and an
	 * exception ends loading with the frames built so far.
	 */
	public final void load( int flags, String path )
	{
		try
		{
			byte[]	palette = null;
			InputStream	is = GameMidlet.sMain.getClass().getResourceAsStream( path );

			if( is == null )	return;
			
			// The body length comes first as two bytes, low byte first.
			byte[] traitsBuffer = new byte[ (is.read() & 255) | (is.read() << 8 )];

			FontSheet.readAll( is, traitsBuffer );
			is.close();
			
			int		pos = 0;
			byte	traits = traitsBuffer[ pos++ ];
			// Bits 0x20 and 0x40 mark that the file holds checksums for mirrored variants; bit
			// 0x04 clear means the palette is stored in the file.
			boolean hFlip = (traits & 0x20) == 32, vFlip = (traits  & 0x40) == 64,
					hasRGB = (traits & 0x04) == 0;
			
			width = (traitsBuffer[ pos++ ] & 255);
			height = (traitsBuffer[ pos++ ] & 255);
		
			// RECOLOR OR REPLACE PALETTE; A LATER FLAG WINS
			if( (flags & 0x100) > 0 )
			{
				palette = expandPalette( 256, traitsBuffer );
			}
			if( (flags & 0x10) > 0 )
			{
				palette = expandPalette( 16, traitsBuffer );
			}
			if( (flags & 0x200) > 0 )
				palette = GameMidlet.readResource( "/k42.hex" );
			
			// GET DEFINED PALETTE SIZE
			int palSize;
			if( palette == null )
			{
				palSize = ((traitsBuffer[ 3 ] & 255)*3);
				// A stored count of 0 means 256 entries, 768 bytes.
				if( palSize == 0 ) palSize = 768;
			} else
				palSize = palette.length;
			
			// BUILD PALETTE CHUNK
			byte[] paletteChunk = new byte[ 12+palSize ];
			
			System.arraycopy( chunkTemplate, 61, paletteChunk, 0, 8 );
			// Only the low two bytes of the big-endian length are set, since palSize is at most
			// 768.
			paletteChunk[ 3 ] = (byte)(palSize & 255);
			paletteChunk[ 2 ] = (byte)((palSize >> 8) & 255);
			
			if( palette == null )
			{
				// The stored palette is followed by its PLTE CRC, so palSize+4 bytes fill the data
				// and the CRC together.
				System.arraycopy( traitsBuffer, 4, paletteChunk, 8, palSize+4 );

			} else
			{
				System.arraycopy( palette, 0, paletteChunk, 8, palSize );

				// A changed palette needs a fresh CRC over type and data, bytes 4 to 8+palSize.
				writeInt32( paletteChunk, 8+palSize, crc32( 4, 8+palSize, paletteChunk ) );
			}
			
			// SKIP PALETTE COUNT AND, IF STORED, THE PALETTE WITH ITS CRC
			pos = 4+(hasRGB ? palSize+4 : 0);
			// Frame count, then four header bytes per frame: offsetX, width, offsetY, height.
			frames = new Image[ traitsBuffer[ pos++ ] ];
			offsetX = new byte[ frames.length ];
			offsetY = new byte[ frames.length ];
		
			// READ FRAMES
			for( int f = 0; f < frames.length; f++ )
			{
			
				offsetX[ f ] = traitsBuffer[ pos++ ];
				int fw = (traitsBuffer[ pos++ ] & 255);
				
				// Empty frame: skip its offsetY and height bytes and leave its image null.
				if( fw == 0 )
				{
					pos += 2;
					continue;
				}
				
				offsetY[ f ] = traitsBuffer[ pos++ ];
				int fh = (traitsBuffer[ pos++ ] & 255);
				// Each row has a filter byte before fw palette indices: fw 10 and fh 4 give 44
				// bytes.
				int imgSize = ((fw+1)*fh);
				
				// CREATE FRAME ONLY IF NOT EMPTY
				if( fh == 0 ) continue;
			
				// 68 covers signature, IHDR, IDAT framing, zlib and stored-block headers,
				// checksums and IEND; tRNS adds 13.
				int buffSize = 68+paletteChunk.length+imgSize+((flags & 0x40) == 0 ? 13 : 0);
				
				byte[] pngBuff = new byte[ buffSize ];
				// dst starts after the signature and IHDR (33 bytes) and the palette chunk.
				int dst = 33+paletteChunk.length;
			
				// MAKE CHUNK HEADER
				System.arraycopy( chunkTemplate, 0, pngBuff, 0, 29 );
				// IHDR width and height are big-endian; only their low 16 bits are written.
				pngBuff[ 19 ] = (byte)( fw & 255);
				pngBuff[ 18 ] = (byte)((fw >> 8) & 255);
				pngBuff[ 23 ] = (byte)( fh & 255);
				pngBuff[ 22 ] = (byte)((fh >> 8) & 255);
				
				// The IHDR CRC covers its type and 13 data bytes, bytes 12 to 28.
				writeInt32( pngBuff, 29, crc32( 12, 29, pngBuff ) );
				
				// COPY PALETTE
				System.arraycopy( paletteChunk, 0, pngBuff, 33, paletteChunk.length );
				
				// COPY TRANSPARENCY CHUNK
				if( (flags & 0x40) == 0 ) {

					// This tRNS chunk gives palette index 0 an alpha of 0, so that index draws
					// transparent.
					System.arraycopy( chunkTemplate, 29, pngBuff, dst, 13 );
					dst += 13;
					
				}
				
				// POKE IDAT LENGTH
				writeInt32( pngBuff, dst, 11+imgSize );
				// IDAT length is the 2-byte zlib header, 5-byte stored header, data and 4-byte
				// Adler-32, so 44 pixel bytes give 55.
				dst += 4;
				
				// COPY IDAT HEADER
				System.arraycopy( chunkTemplate, 42, pngBuff, dst, 6 );
				dst += 6;
				
				// POKE STORED BLOCK HEADER
				dst = writeStoredHeader( pngBuff, dst, imgSize, true );
				
				// COPY IMAGE DATA
				System.arraycopy( traitsBuffer, pos, pngBuff, dst, imgSize );
				pos += imgSize;
				
				// THE FILE STORES 8 CHECKSUM BYTES PER FLIP VARIANT
				int	src = pos, trailer = 8, flipped = 0;
				
				// FLIP IMAGE
				if( hFlip ) {

					// Each variant the file holds adds an 8-byte trailer (Adler-32 and IDAT CRC),
					// which pos must skip whether or not the flip is applied.
					trailer += 8;
					
					if( (flags & 0x20) != 0 ) {

						flipped = flipHorizontal( pngBuff, dst, fw, fh );
						
						// Mirrors placement within the sheet width: width 32, offset 4 and fw 10
						// give 18.
						offsetX[ f ] = (byte)(width-offsetX[ f ]-fw);
						
					}
					
				}
				
				// FLIP IMAGE
				if( vFlip ) {

					trailer += 8;
					
					if( (flags & 0x400) != 0 ) {

						// Trailers are stored as plain, horizontal, vertical, both; with
						// horizontal variants present, vertical alone sits at 16 and both at 8+16
						// = 24, otherwise vertical sits at 8.
						flipped += flipVertical( pngBuff, dst, fw, fh ) + (hFlip ? 8 : 0);
						
						offsetY[ f ] = (byte)(height-offsetY[ f ]-fh);
						
					}
					
					if( hFlip ) {

						trailer += 8;
						
					}
					
				}
				
				// ADVANCE
				dst += imgSize;
				src += flipped;

				// Copies the Adler-32 and CRC that match the pixels as actually flipped.
				System.arraycopy( traitsBuffer, src, pngBuff, dst, 8 );
				dst += 8;
				
				// src-flipped is where the trailers begin, so pos lands past all of them at the
				// next frame's header.
				pos = src+trailer-flipped;
				
				// FINALIZE LAST CHUNK
				System.arraycopy( chunkTemplate, 49, pngBuff, dst, 12 );
				dst += 12;
				
				// GET LITTLE FRAME
				frames[ f ] = Image.createImage( pngBuff, 0, pngBuff.length );
			
			}
		
		} catch( Exception ex )
		{
		}
		
		System.gc();
		
	}
	
	/**
	 * Reads until len bytes arrive or the stream ends; exceptions are swallowed, so a short read
	 * leaves the rest of buffer as it was.
	 */
	public static final void readFully( InputStream is, byte[] buffer, int offset, int len ) {
	
		try
		{
			int i;
			do
				offset += (i = is.read( buffer, offset, len )) == -1 ? 0 : i;
				
			while( (len -= i) != 0 && i != -1);
		
		} catch( Exception ex ) { }
		
	}

	public static final void readAll( InputStream is, byte[] buffer ) {
		
		readFully( is, buffer, 0, buffer.length );
		
	}
	
	/**
	 * Writes a deflate stored-block header: a byte holding BFINAL and type 00, then LEN and its
	 * ones' complement NLEN, both little-endian, so len must fit 16 bits. Returns the position
	 * after the 5 bytes.
	 */
	public final int writeStoredHeader( byte[] buff, int pos, int len, boolean last ) {

		buff[ pos++ ] = (byte)(last ? 1 : 0);
		buff[ pos++ ] = (byte)(len & 255);
		buff[ pos++ ] = (byte)((len >> 8) & 255);
		len = (0xFFFF-len);
		buff[ pos++ ] = (byte)(len & 255);
		buff[ pos++ ] = (byte)((len >> 8) & 255);
		
		return pos;
		
	}

	/**
	 * Big-endian, as PNG lengths and CRCs require.
	 */
	private void writeInt32( byte[] buff, int off, int value ) {
		
		buff[ off++ ] = (byte)(value >> 24);
		buff[ off++ ] = (byte)(value >> 16);
		buff[ off++ ] = (byte)(value >> 8);
		buff[ off   ] = (byte)value;
		
	}

	/**
	 * x takes the offset as unsigned and y as signed; n must index offsetX.
	 */
	public final void drawFrame( Graphics g, int n, int x, int y) {
		
		x += offsetX[ n ] & 255;
		
		if( n >= frames.length || frames[ n ] == null ) return;					
		
		y += offsetY[ n ];
		
		g.drawImage( frames[ n ], x, y, Graphics.LEFT|Graphics.TOP );
		
	}
	
// STATIC METHODS //////////////////////////////

	public static final FontSheet getSheet( String path, int flags )
	{
		// Returns the cached sheet for path and flags, loading and appending it on a miss; the
		// same path with other flags is a separate entry.
		FontSheet m = null;
		
		try
		{
			// GET LOWERCASE NAME
			path = path.toLowerCase();
			
			m = GameMidlet.findCached( path, flags );
	
			// SHEET NOT FOUND
			if( m == null )
			{
				// RESIZE ARRAYS
				int i = GameMidlet.cacheNames.length;
				
				// Lengthens the three parallel arrays by one, freeing slot i, the old length.
				GameMidlet.growCache( i );
				
				GameMidlet.cacheNames[ i ] = path;
				
				GameMidlet.cacheSheets[ i ] = m = new FontSheet( flags, path );
				GameMidlet.cacheFlags[ i ] = flags;
	
			}
		
        } catch( Exception err )
        {
        }
        
		return m;

	}
	
	public static final FontSheet getSheet( String path ) {
		
		return FontSheet.getSheet( path, 0 );
		
	}
	
	public static final FontSheet getSheetByIndex( int n, int flags ) {
		
		// Same two-digit naming as the numbered constructor, but goes through the cache.
		return FontSheet.getSheet( "/k"+(n < 10 ? "0" : "")+n+".hex", flags );
		
	}
	
}
