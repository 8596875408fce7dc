import javax.microedition.lcdui.Graphics;

// Lays out text containing format tags and paints it, either page by page (positive height)
// or as a single scrollable box (negative height).
// Tags: %f<digit> selects a font, %b ends a paragraph, %il / %ic / %ir / %ii place an icon
public final class FormattedTextLayout {
	int width, height;
	private char[] text = null;
	
	private Font2[] fonts;										// Different fonts for text rendering
	int cursor;																// Segment up to which text is revealed
	private int charOffset;														// Revealed chars in the cursor segment
	// Layout data: [0] text, [1] line starts, [2] line lengths, [3] line widths, [4] line heights,
	// [5] first line of each page, [6] line count of each page
	char[][] parsedLines;
	private int pendingScroll;													// Pending scroll amount (leftover)
	
	// Format parsing fields
	private int segmentIndex;													// Last segment ID being parsed
	private int charInSegment;											// Last char offset being parsed
	private int segStart;															// Start index of the current text run
	private int segLength;														// Segment length
	private int segWidth;															// Dimension of next segment/entry
	private int segHeight;	
	private Font2 currentFont;
	private boolean segmentEnd;												// Set when the current segment is exhausted
	private boolean lineBreak;												// Set when the reveal cursor is reached
	
	int pageIndex;
	private int visibleLines;											// Max visible line for current field

	static Sprite upArrow, downArrow;
	public FormattedTextLayout(int width, int height) {
		this.width = width;
		this.height = height;
		fonts = null;
		cursor = 0;
		charOffset = 0;
		parsedLines = null;
		pendingScroll = 0;
		
		segmentIndex = 0;
		charInSegment = 0;
		segStart = 0;
		segLength = 0;
		segWidth = 0;
		segHeight = 0;
		currentFont = null;
		segmentEnd = false;
		lineBreak = false;
		pageIndex = 0;
		visibleLines = 0;
	}
	
	public final void setText(String text) {
		// Clearing the layout makes the next paint lay out the new text.
		this.text = text.toCharArray();
		parsedLines = null;
		pageIndex = 0;
		resetLine();
	}
	
	// Appends a font; %f<n> selects fonts[n]
	public final void addFont(Font2 font) {
		if (fonts == null) {
			fonts = new Font2[1];
			fonts[0] = font;
		} else {
			Font2[] swap = new Font2[fonts.length + 1];
			int id = 0;
			while (id < fonts.length) {
				swap[id] = fonts[id];
				id ++;
			}
			swap[fonts.length] = font;
			fonts = swap;
		}
	}
	
	
	// Places the reveal cursor at the start of the current page
	private void resetLine() {
		if (height > 0) {	// Multiple pages to go through
			if (parsedLines != null) {
				cursor = parsedLines[5][pageIndex];			// Segment to start new page from
			} else {
				cursor = 0;
			}
		} else {	// Always one big page
			// In the scroll box the cursor starts at the first visible line.
			cursor = pageIndex;
		}			
		charOffset = 0;
		pendingScroll = 0;
	}	
	
	// Internal call, only for paint(), skips the segments before the current page
	private void seekPage() {
		segmentIndex = 0;
		charInSegment = 0;
		segmentEnd = false;
		lineBreak = false;
		if (height > 0) {
			while (segmentIndex < parsedLines[5][pageIndex]) {
				if (nextToken() == 0) {	break;	}
			}
		} else {
			while (segmentIndex < pageIndex) {
				if (nextToken() == 0) {	break;	}
			}
		}
		
	}
	
	// Get next segment with all informations (font change, newline, icon, paragraph) for painting
	// Tokens: 0 stop, 1 end of segment, 2 text run, 3 font change, 4 paragraph, 5 new line, 6-9 icon left/center/right/inline
	private int nextToken() {
		if (parsedLines == null) {
			return 0;
		}			
			
		// Report the end of the previous segment first
		if (segmentEnd) {
			segHeight = parsedLines[4][segmentIndex];
			segmentIndex ++;
			charInSegment = 0;
			segmentEnd = false;
			return 5;
		}
		
		// We reached the line that would be the last for current cursor, stop
		if (lineBreak || (height < 0 && segmentIndex >= pageIndex + visibleLines)
				|| (height > 0 && segmentIndex >= parsedLines[5][pageIndex] + parsedLines[6][pageIndex])) {
			return 0;
		}
		
		int token = 0;
		// Parse segment to find out kind of segment
		if (segmentIndex < parsedLines[1].length) {
			if (charInSegment < parsedLines[2][segmentIndex]) {
				// Change in segment detected 
				if (parsedLines[0][parsedLines[1][segmentIndex] + charInSegment] == '%') {
					charInSegment ++;
					switch (parsedLines[0][parsedLines[1][segmentIndex] + charInSegment]) {
						case 'i':	{	// Picture
							charInSegment ++;
							// Setup special variable for this icon
							switch (parsedLines[0][parsedLines[1][segmentIndex] + charInSegment]) {
								case 'l':	{
									token = 6;
								} break;
								case 'c':	{
									token = 7;
								} break;
								case 'r':	{
									token = 8;
								} break;
								case 'i':	{
									token = 9;
								} break;
							}
							// An icon tag takes four chars: '%', 'i', the alignment and one more.
							charInSegment ++;
							charInSegment ++;
							
							// No icon source is set, so the icon calls go through a null reference
							segWidth = ((GameScreen) null).getAdvance();
							segHeight = ((GameScreen) null).getHeight();
						} break;
						case 'b':	{	// New paragraph
							charInSegment ++;
							token = 4;
						} break;
						case 'f':	{	// Change font	
							charInSegment ++;
							// The font digit is used unchecked as an index, so %f<n> needs at
							// least n + 1 fonts added.
							int id = parsedLines[0][parsedLines[1][segmentIndex] + charInSegment] - '0';
							currentFont = fonts[id];
							charInSegment ++;
							token = 3;
						} break;
					}
					if (charInSegment >= parsedLines[2][segmentIndex]) {
						segmentEnd = true;
					}
					// lineBreak stays set until seekPage, so painting stops at the reveal point
					// even across later tags.
					if (segmentIndex >= cursor && charInSegment >= charOffset) {
						lineBreak = true;
					}
				} else {
					// Normal string found
					segStart = parsedLines[1][segmentIndex] + charInSegment;
					segLength = 0;
					while (charInSegment < parsedLines[2][segmentIndex] && parsedLines[0][parsedLines[1][segmentIndex] + charInSegment] != '%') {
						segLength ++;
						charInSegment ++;
						// reached end of segment without finding change 
						if (charInSegment >= parsedLines[2][segmentIndex]) {
							segmentEnd = true;
							break;
						}
						
						// Stop at the reveal cursor
						if (segmentIndex >= cursor && charInSegment >= charOffset) {
							lineBreak = true;
							break;
						}
					}
					token = 2;
					// Fill up informations for painting
					segWidth = currentFont.measure(parsedLines[0], segStart, segLength);
					segHeight = parsedLines[4][segmentIndex];
				}
			} else {
				// An empty or fully read line still yields a token, so the loop only stops on 0.
				token = 1;
				segmentEnd = true;
			}
		}
		return token;
	}
	
	// Handles page keys and reveals text; amount is added to the pending scroll
	public final void scroll(int amount) {
		if (parsedLines == null) {
			return;
		}
		if (height > 0) {
			// Advance key: finish revealing the page, or go to the next page
			if (GameScreen.isFlagSet(GameScreen.KEY_ADVANCE)) {
				if (cursor < parsedLines[5][pageIndex] + parsedLines[6][pageIndex]) {
					// Page not fully revealed yet, reveal everything
					cursor = parsedLines[1].length;
				} else {
					int oldIndex = pageIndex;
					pageIndex = Math.min(parsedLines[5].length - 1, pageIndex + 1);
					if (pageIndex != oldIndex) {
						resetLine();
					}
				}
			}
		} else {	// Scroll box up/down by one line
			if (GameScreen.isFlagSet(256)) {
				pageIndex = Math.max(0, pageIndex -1 ); 
			} else if (GameScreen.isFlagSet(128)) {
				// In the scroll box pageIndex is the first visible line, so it stops when the last
				// line reaches the bottom.
				pageIndex = Math.min(parsedLines[4].length - visibleLines, pageIndex + 1);
			}
		}
		
		amount += pendingScroll;
		// Reveal chars while there is text left and the amount is not negative
		while (cursor < parsedLines[1].length && charOffset <= parsedLines[2][cursor] && amount >= 0) {
			charOffset ++;
			amount --;
			if (charOffset >= parsedLines[2][cursor]) {
				charOffset = 0;
				cursor ++;
			} 
		}
		pendingScroll = amount;
		// All text revealed, no need to store the remaining
		if (cursor >= parsedLines[1].length) {
			pendingScroll = 0;
		}
	}
		
	
	public final void paint(Graphics g, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
		// Layout is built lazily on the first paint after setText and then reused.
		if (parsedLines == null) {
			char[] content = text;
			int remainingWidth = width;
			int id = 0;
			// Line start, start of the current word, last break position
			int startIndex = 0, wordStart = 0, breakIndex = 0;
			// Current line width, line width and height at the last break position
			int widthLine = 0, breakWidth = 0, breakHeight = 0;
			// Height still beside a left/right icon, and the line width to restore after it
			int iconHeightLeft = 0, savedWidth = remainingWidth;
			boolean lineReturned = true;
			Font2 currentFont = fonts[0];
			int fontHeight = currentFont.getAscent();
			int lineHeight = fontHeight;
			StringBuffer segments = new StringBuffer(200);
			StringBuffer lengths = new StringBuffer(200);
			StringBuffer widths = new StringBuffer(200);
			StringBuffer heights = new StringBuffer(200);
			while (id < content.length) {
				char c = content[id];
				switch (c) {
					case ('\n'):	{
						// Prefer the last space unless none was found on this line
						if (!lineReturned || breakIndex <= startIndex) {
							breakIndex = id;
							breakWidth = widthLine;
							breakHeight = lineHeight;
						}
						segments.append((char) startIndex);
						lengths.append((char) (breakIndex - startIndex));
						widths.append((char) breakWidth);
						heights.append((char) breakHeight);
						if (iconHeightLeft > 0) {
							iconHeightLeft -= lineHeight;
						}
						if (iconHeightLeft <= 0) {
							remainingWidth = savedWidth;
						}
						id ++;
						startIndex = id;
						wordStart = id;
						widthLine = 0;
						breakWidth = 0;
						lineHeight = fontHeight;
						breakHeight = fontHeight;
						lineReturned = true;
					} continue;
					case (' '):	{
						if (!lineReturned) {
							breakIndex = id;
							breakWidth = widthLine;
							breakHeight = lineHeight;
						}
						widthLine += currentFont.getCharAdvance(c);
						id ++;
						lineReturned = true;
					} continue;
					case ('%'):	{
						if (lineReturned) {
							wordStart = id;
						}
						id ++;
						char tag = content[id ++];
						if (tag == 'f') {	// Set local font
							int indexFont = content[id ++] - '0';
							fontHeight = (currentFont = fonts[indexFont]).getAscent();
						} else if (tag == 'i') {	// Icon
							char align = content[id ++];
							if (align == 'c') {	// Centered icon on its own line
								id ++;
								// If line already had chars on it, cut it there
								if (breakIndex > startIndex) {
									segments.append((char) startIndex);
									lengths.append((char) (breakIndex - startIndex));
									widths.append((char) breakWidth);
									heights.append((char) breakHeight);
									// The icon tag is four chars long, so this points at its '%',
									// moving the tag onto the icon's own line.
									startIndex = id - 4;
									widthLine = 0;
									lineHeight = fontHeight;
								}
								int iconWidth = widthLine + ((GameScreen) null).getAdvance();
								int iconLineHeight = Math.max(lineHeight, ((GameScreen) null).getHeight());
								breakIndex = id;
								segments.append((char) startIndex);
								lengths.append((char) (breakIndex - startIndex));
								widths.append((char) iconWidth);
								heights.append((char) iconLineHeight);
								startIndex = id;
								wordStart = id;
								widthLine = 0;
								breakWidth = 0;
								lineHeight = fontHeight;
								breakHeight = fontHeight;
							} else if (align == 'i') {	// Small, inline pictures
								id ++;
								if ((widthLine += ((GameScreen) null).getAdvance()) >= remainingWidth) {
									if (breakIndex > startIndex) {
										segments.append((char) startIndex);
										lengths.append((char) (breakIndex - startIndex));
										widths.append((char) breakWidth);
										heights.append((char) breakHeight);
										if (iconHeightLeft > 0) {
											iconHeightLeft -= lineHeight;
										}
										if (iconHeightLeft <= 0) {
											remainingWidth = savedWidth;
										}
										// Parsing restarts from the current word so it is measured
										// again on the new line.
										id = wordStart;
										startIndex = wordStart;
										widthLine = 0;
										breakWidth = 0;
										lineHeight = fontHeight;
										breakHeight = fontHeight;
									} else {
										// With no break position the line is cut just before this
										// icon tag, which then starts the next line.
										breakIndex = id - 4;
										segments.append((char) startIndex);
										lengths.append((char) (breakIndex - startIndex));
										widths.append((char) widthLine);
										heights.append((char) lineHeight);
										if (iconHeightLeft > 0) {
											iconHeightLeft -= lineHeight;
										}
										if (iconHeightLeft <= 0) {
											remainingWidth = savedWidth;
										}
										startIndex = id - 4;
										breakWidth = widthLine = ((GameScreen) null).getAdvance();
										lineHeight = fontHeight;
										breakHeight = fontHeight;
									}
								} else {
									lineHeight = Math.max(lineHeight, ((GameScreen) null).getHeight());
								}
							} else if (align == 'l' || align == 'r') {	// Side icon narrows the following lines
								id ++;
								// Lines are narrowed by the icon width until lines with a total
								// height equal to the icon's have been emitted.
								iconHeightLeft = ((GameScreen) null).getHeight();
								savedWidth = remainingWidth;
								remainingWidth -= ((GameScreen) null).getAdvance();
							}
						} else if (tag == 'b') {	// Paragraph end, fills the rest of the line
							if (!lineReturned) {
								breakIndex = id;
								breakWidth = widthLine;
								breakHeight = lineHeight;
							}
							// Filling the line width makes the next char wrap at the break
							// recorded just above.
							widthLine += remainingWidth;
							lineReturned = true;
							// Skips the reset of lineReturned below, so the break position set
							// here is kept.
							continue;
						}
						lineReturned = false;
					} continue;
					default:	{
						if (lineReturned) {
							wordStart = id;
						}
						int advance = currentFont.getCharAdvance(c);
						if ((widthLine += advance) >= remainingWidth) {
							if (breakIndex > startIndex) {
								// Wrap at the last break position and restart from the current word
								segments.append((char) startIndex);
								lengths.append((char) (breakIndex - startIndex));
								widths.append((char) breakWidth);
								heights.append((char) breakHeight);
								if (iconHeightLeft > 0) {
									iconHeightLeft -= lineHeight;
								}
								if (iconHeightLeft <= 0) {
									remainingWidth = savedWidth;
								}
								// Going back to the start of the word re-measures it on the new
								// line, so a word is only split when it has no earlier break.
								id = wordStart;
								startIndex = wordStart;
								widthLine = 0;
								breakWidth = 0;
								lineHeight = fontHeight;
								breakHeight = fontHeight;
							} else {
								// No break position on this line, cut the word here
								breakIndex = id;
								segments.append((char) startIndex);
								lengths.append((char) (breakIndex - startIndex));
								widths.append((char) widthLine);
								heights.append((char) lineHeight);
								if (iconHeightLeft > 0) {
									iconHeightLeft -= lineHeight;
								}
								if (iconHeightLeft <= 0) {
									remainingWidth = savedWidth;
								}
								// The char that overflowed begins the new line, so its advance is
								// the starting width.
								startIndex = id ++;
								widthLine = advance;
								breakWidth = advance;
								lineHeight = fontHeight;
								breakHeight = fontHeight;
							}
						} else {
							lineHeight = Math.max(lineHeight, fontHeight);
							id ++;
						}
						lineReturned = false;
					} continue;
				}
			}
			
			// Add the last line
			segments.append((char) startIndex);
			// The last line runs to the end of the text, including any trailing tags.
			lengths.append((char) (content.length - startIndex));
			widths.append((char) widthLine);
			heights.append((char) lineHeight);

			// Every layout value is stored as a char, so text length, line starts, widths and
			// heights must each fit in 0..65535.
			char[][] lines = new char[][]{content, segments.toString().toCharArray(), lengths.toString().toCharArray(), widths.toString().toCharArray(), heights.toString().toCharArray(), null, null};
			
			// For multiple-pages system, index each line into separate page
			if (this.height > 0) {
				int pageHeight = 0, lineIndex = 0, pageStart = 0;
				StringBuffer pageStarts = new StringBuffer(), pageLengths = new StringBuffer();
				// Loop through each line
				while (lineIndex < lines[4].length) {
					pageHeight += lines[4][lineIndex];
					// Page overflow: close the page before this line, unless it starts the page, and check the line again
					if (pageHeight > this.height && lineIndex > pageStart) {
						pageStarts.append((char) pageStart);
						pageLengths.append((char) (lineIndex - pageStart));
						pageHeight = 0;
						pageStart = lineIndex;
						// lineIndex is not advanced here, so the overflowing line is counted again
						// as the first line of the next page.
						continue;
					} else if (pageHeight == this.height || (lineIndex >= 0 && lineIndex < lines[2].length && lines[2][lineIndex] >= 2
							&& lines[0][lines[1][lineIndex] + lines[2][lineIndex] - 2] == '%'
							&& lines[0][lines[1][lineIndex] + lines[2][lineIndex] - 1] == 'b')) {
						// Page full or line ends with a paragraph tag
						pageStarts.append((char) pageStart);
						pageLengths.append((char) (lineIndex - pageStart + 1));
						pageHeight = 0;
						pageStart = lineIndex + 1;
					}
					lineIndex ++;
				}
				if (lines[4].length - pageStart > 0) {
					pageStarts.append((char) pageStart);
					pageLengths.append((char) (lines[4].length - pageStart));
				}
				lines[5] = pageStarts.toString().toCharArray();
				lines[6] = pageLengths.toString().toCharArray();
			} else {
				// Single-page text box, a page is just a slice to go through text
				int panelHeight = -this.height;
				// Line height for the scroll box is the ascent of fonts[0]; for example height
				// -100 with ascent 12 shows 8 lines, and if there are more lines the arrows take 7
				// pixels, leaving 93 / 12 = 7.
				visibleLines = Math.min(lines[4].length, panelHeight / fonts[0].getAscent());
				if (lines[4].length > visibleLines) {
					panelHeight -= 7;	// Leave room for the scroll arrows
					visibleLines = panelHeight / fonts[0].getAscent();
				}
				lines[5] = new char[]{0};
				// The scroll box is kept as one page holding every line.
				lines[6] = new char[]{(char)lines[4].length};
			}
			parsedLines = lines;
		}
		
		// nextToken changes currentFont while painting, so each paint starts again from the
		// default font.
		currentFont = fonts[0];
		
		// Replays the tokens of earlier lines so a %f tag before the visible part still sets the
		// font used here.
		seekPage();
		
		int lineStartX = x;
		int iconHeightLeft = 0;		// Height left beside a left icon
		int posX = lineStartX, posY;
		if (height > 0) {
			posY = y;
		} else {
			int panelHeight = -height;
			if (visibleLines >= parsedLines[4].length) {
				posY = y;
				if (GameScreen.currentScreen == GameScreen.SCREEN_RESULTS) {
					posY -= 15;
				}
			} else {
				// Center the visible lines below the up arrow and draw the arrows that apply
				posY = y + 7 + (panelHeight - visibleLines * fonts[0].getAscent() >> 1);
				if (pageIndex > 0) {
					upArrow.draw(g, x + (width - 12 >> 1), y);
				}
				if (pageIndex < parsedLines[4].length - visibleLines) {
					downArrow.draw(g, x + (width - 12 >> 1), y + panelHeight);
				}
			}
		}
		
		int token = 0;
		while ((token = nextToken()) != 0) {
			switch (token) {
				case 2 : {	// Draw normal segment
					currentFont.drawCharsClipped(g, text, segStart, segLength, posX, posY, clipX, clipY, clipWidth, clipHeight, Graphics.TOP | Graphics.LEFT);
					posX += segWidth;
				} break;
				case 5 : {	// New line
					// Lines beside a left icon start right of it until their heights have used up
					// the icon height.
					if (iconHeightLeft > 0) {
						iconHeightLeft -= segHeight;
					}
					if (iconHeightLeft <= 0) {
						lineStartX = x;
					}
					posX = lineStartX;
					posY += segHeight;
				} break;
				case 6 : {	// icon left
					((GameScreen) null).drawIcon(g, x, posY);
					// Following lines start right of the icon until its height is used up.
					posX = lineStartX = x + segWidth;
					iconHeightLeft = segHeight;
				} break;
				case 7 : {	// icon center
					((GameScreen) null).drawIcon(g, x + (width - segWidth) / 2, posY);
					lineStartX = x;
					posX = x;
				} break;
				case 8 : {	// icon right
					((GameScreen) null).drawIcon(g, x + width - segWidth, posY);
				} break;
				case 9 : {	// inline icon
					((GameScreen) null).drawIcon(g, posX, posY);
					posX += segWidth;
				} break;
			}
		}
	}
	
}
