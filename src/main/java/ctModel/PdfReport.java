/*
 * Renders the model's report sections into a PDF with PDFBox and Boxable tables. For each section,
 * generateReport opens a fresh A4 page and draws a table with two header rows. It then appends raw
 * EEPROM text or an eye diagram image, bookmarks the section and closes its stream. After all
 * sections, every page gets a header and footer, and the document is saved. The fields page, cos
 * and pgPointer are shared: pgPointer is the vertical cursor that the table, text and image code
 * all read and lower.
 */
package ctModel;

import be.quodlibet.boxable.BaseTable;
import be.quodlibet.boxable.Cell;
import be.quodlibet.boxable.Row;
import be.quodlibet.boxable.VerticalAlignment;
import be.quodlibet.boxable.line.LineStyle;

import bravaRa.BravaRa;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PageMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

public class PdfReport extends Report {

	PDFont fontPlain = PDType1Font.HELVETICA;
	PDFont fontBold = PDType1Font.HELVETICA_BOLD;
	PDFont fontMono = PDType1Font.COURIER;

	/**
	 * Passed to every appended stream; the reset wraps the page's existing content so that headers
	 * and footers draw from a default graphics state.
	 */
	static final boolean isCompress = false;
	static final boolean isContextReset = true;

	/**
	 * Starting y of the cursor, in points from the page bottom; A4 is about 842 points tall.
	 */
	static final int startOfPage = 730;
	private float headerFontSize = 16;
	private float bodyFontSize = 12;

	PDDocument document;
	PDDocumentOutline outline;
	PDPage page;

	PDPageContentStream cos;
	int pgPointer;

	/**
	 * Static, so temporary image names keep counting across reports in one run.
	 */
	static int tempCounter = 1;

	protected PdfReport(CableTesterModel model){
		super(model);
		setExtension(".pdf");
	}

	/**
	 * Each section begins on a fresh page, and cos is left open for the raw text or image that
	 * generateReport adds below the table.
	 */
	public void generateSection(ReportSection rs) throws IOException {
		startNewPage();
		cos.setFont( PDType1Font.TIMES_ROMAN, 16 );
		cos.setLeading(16.0f);
		addSectionContents(rs);


	}

	public void addSectionContents(ReportSection rs) throws IOException {
		float margin = 50;
		float bottomMargin = 70;

		// With 50-point margins on A4, the table is about 495 points wide, and any overflow page
		// starts 50 points below the top.
		float tableWidth = page.getMediaBox().getWidth() - (2 * margin);
		float yStartNewPage = page.getMediaBox().getHeight() - (1 * margin);

		BaseTable table = new BaseTable(pgPointer, yStartNewPage, bottomMargin, tableWidth, margin, document, page, true, true);

		// heading row
		Row<PDPage> headerRow = table.createRow(50f);
		Cell<PDPage> cell = headerRow.createCell(100, rs.sectionName);
		cell.setTopBorderStyle((new LineStyle(Color.BLACK, 5)));
		cell.setFont(fontBold);
		cell.setFontSize(headerFontSize);
		cell.setValign(VerticalAlignment.MIDDLE);
		table.addHeaderRow(headerRow);

		int char_width[] = rs.getWidth();
		//Column widths are proportional to the character widths of the key and value columns
		int col1width =  char_width[0] * 100 / ( char_width[0] + char_width[1]);
				
		Row<PDPage> header2Row = table.createRow(30f);
		cell = header2Row.createCell(col1width, rs.sectionKeyTitle);
		cell.setFont(fontBold);
		cell.setFontSize(headerFontSize);
		cell.setValign(VerticalAlignment.MIDDLE);

		cell = header2Row.createCell(100-col1width, rs.sectionValueTitle);
		cell.setFont(fontBold);
		cell.setFontSize(headerFontSize);
		cell.setValign(VerticalAlignment.MIDDLE);

		table.addHeaderRow(header2Row);

		// update the pointer to take into account the header(s)
		pgPointer  -= (50+30+8);

		// data rows
		for (ReportProperty rp : rs.properties){
			Row<PDPage> itemRow = table.createRow(20f);
			pgPointer  -= 22;
			cell = itemRow.createCell(col1width, stripWhitespace(rp.getKey()));			
			cell.setFontSize(bodyFontSize);
			cell = itemRow.createCell(100 - col1width, stripWhitespace(rp.getValue()));
			cell.setFontSize(bodyFontSize);
		}

		table.draw();
	}


	@Override
	public void generateReport(File f) throws IOException {
		document = new PDDocument();		
		outline = new PDDocumentOutline();
		document.getDocumentCatalog().setDocumentOutline(outline);

		PDOutlineItem sectionBookmarks = new PDOutlineItem();
		sectionBookmarks.setTitle( "Report Sections" );
		outline.addLast(sectionBookmarks);

		for (ReportSection rs : getSections()){


			generateSection(rs);
			pgPointer -= 15;
			// add raw data for eeprom
			if (rs.sectionName.contains("EEPROM")){
				
				for (int ee=0; ee<model.eepromData.length;ee++){
					// Raw EEPROM text continues on the same page; addLine starts a new page for a
					// line that would reach the footer.
					String eedata = model.eepromData[ee].formatString(16,8);

					// Switches from the section's Times font to 10-point Courier so the raw dump
					// lines up in columns.
					cos.setFont( PDType1Font.COURIER, 10 );
					cos.setLeading(10.0f);
					addLine("EEPROM " + model.indexToPortName(ee) + " Raw Data", 16 );					
					String eelines[] = eedata.split("\n");
					for (String line : eelines){
						addLine(line.trim(),8);
					}
					pgPointer -= 8;
				}

			}
			else if (rs.sectionName.contains("Eye Diagram")){
				// Eye Diagram sections must carry a "lane" meta value that can be cast to int.
				int lane = (int)rs.getMeta("lane");
				addEyeDiagram(lane);
			}


			// add bookmark
			PDPageDestination dest = new PDPageFitWidthDestination();
			// Uses the current page, so when an EEPROM dump spills over, the bookmark points at
			// the section's last page.
			dest.setPage( page );

			PDOutlineItem bookmark = new PDOutlineItem();
			bookmark.setDestination( dest );
			bookmark.setTitle( rs.sectionName );
			sectionBookmarks.addLast( bookmark );

			// Closes cos so its content is written before the next section replaces it.
			endPage();
		}

		sectionBookmarks.openNode();
		outline.openNode();

		addHeaderLogos();
		addFooters();

		// open outline tree by default
		document.getDocumentCatalog().setPageMode( PageMode.USE_OUTLINES );

		document.save(f);
		document.close();
	}
	
	/**
	 * Runs after layout so the page total is known. Each page gets the generation date at x=50, a
	 * fixed name at x=250 and "Page 2 of 5" style numbering at x=480, all at y=45.
	 */
	private void addFooters() throws IOException {
		float fontSize = 10;
		int totalPage = document.getNumberOfPages();

		for (int i = 0; i < totalPage; i++) {
			PDPage page = document.getPage(i);
			PDPageContentStream stream = new PDPageContentStream(document, page,
					PDPageContentStream.AppendMode.APPEND, isCompress,
					isContextReset);

			stream.setNonStrokingColor(Color.BLACK);
			stream.beginText();
			stream.setFont(fontPlain, fontSize);
			stream.setLeading(14.5f);

			// Date footer
			String date = (new SimpleDateFormat("dd-MM-yyyy")).format(new Date());
			stream.newLineAtOffset(50, 45);

			String dateString = "Date: " + date;
			stream.showText(dateString);
			stream.endText();


			// Company footer
			stream.beginText();
			stream.newLineAtOffset(250, 45);
			stream.showText(
					"Example Test Systems Inc.");
			stream.endText();

			// Page number footer
			stream.beginText();
			stream.newLineAtOffset(480, 45);
			String pageString = "Page " + (i+1) + " of " + totalPage;

			stream.showText(pageString);
			stream.endText();
			stream.close();

		}

	}

	private void addHeaderLogos() throws IOException {
		int totalPage = document.getNumberOfPages();
		PDPage page;
		PDImageXObject pdImage;
		PDPageContentStream stream;
		float fontSize = 12;
		double width;

		//Get logo image, closes InputStream when done.
		pdImage = null;
		try {
			// The resource is read in one call sized by available(), and a short read is only
			// logged. On an IOException, pdImage stays null and pages get the title without a
			// logo.
			InputStream is = this.getClass().getResourceAsStream("/icons/ElsanoHiRes.png");
			int amtAvail = is.available();
			byte data[] = new byte[amtAvail];
			int amtRead = is.read(data);
			pdImage = PDImageXObject.createFromByteArray(document, data, "ElsanoHiRes.png");
			is.close();
			if(amtRead != amtAvail) {
				logToDefault(Level.WARNING,String.format("Incorrect read size for reading logo, read %d, expected %d",amtRead,amtAvail));
			}
		}
		catch(IOException e) {
			logToDefault(Level.WARNING,"Exception while trying to load resource /icons/ElsanoHiRes.png:"+e.toString());
		}
		
		for (int i = 0; i < totalPage; i++) {
			page = document.getPage(i);
			stream = new PDPageContentStream(document, page,
					PDPageContentStream.AppendMode.APPEND, isCompress,
					isContextReset);

			// Add image
			float scale = .15f;
			if(pdImage!= null) {
				// Drawn at 15 percent of the image's pixel size, with its bottom-left corner at
				// (40, 750).
				stream.drawImage(pdImage, 40, 750, pdImage.getWidth() * scale,
						pdImage.getHeight() * scale);
			}
			
			// Add report title, right-aligned

			stream.beginText();
			stream.setFont(fontPlain, fontSize);

			String headerString = "Report for cable " + model.getCableSerial();
			// Font widths are in thousandths of the font size: a width of 10000 at 12 points is
			// 120 points, so the text starts at x=430 and ends at 550.
			width = fontPlain.getStringWidth(headerString) / 1000 * fontSize;
			stream.newLineAtOffset(550 - (float)width, 800);
			stream.showText(headerString);
			stream.endText();
			stream.close();
		}
	}
	/**
	 * Draws a titled table whose rows are split 25/75 and returns a cursor estimate: yPosition
	 * minus 50 for the heading and 20 per row, so 600 with three rows gives 490. col2 must have at
	 * least as many entries as col1.
	 */
	private int twoColumnList(int yPosition, int colSize1, int colSize2, String title, List<String> col1, List<String> col2)  throws IOException {
		float margin = 50;
		float bottomMargin = 70;

		float tableWidth = page.getMediaBox().getWidth() - (2 * margin);
		float yStartNewPage = page.getMediaBox().getHeight() - (1 * margin);

		int adjPos = yPosition - 50;

		BaseTable table = new BaseTable(yPosition, yStartNewPage, bottomMargin, tableWidth, margin, document, page, true, true);

		// heading row
		Row<PDPage> headerRow = table.createRow(50f);
		Cell<PDPage> cell = headerRow.createCell(colSize1 + colSize2, title);
		cell.setTopBorderStyle((new LineStyle(Color.BLACK, 5)));
		cell.setFont(fontBold);
		cell.setFontSize(headerFontSize);
		cell.setValign(VerticalAlignment.MIDDLE);
		table.addHeaderRow(headerRow);

		// data rows
		for (int i=0; i<col1.size(); i++){
			Row<PDPage> itemRow = table.createRow(20f);
			adjPos  -= 20;
			cell = itemRow.createCell(25, stripWhitespace(col1.get(i)));			
			cell.setFontSize(bodyFontSize);
			cell = itemRow.createCell(75, stripWhitespace(col2.get(i)));
			cell.setFontSize(bodyFontSize);
		}

		table.draw();

		return adjPos;
	}

	/**
	 * Callers must close the previous cos first; the new stream becomes the target of every later
	 * write.
	 */
	private void startNewPage() throws IOException{		
		page = new PDPage(PDRectangle.A4);
		document.addPage( page );
		pgPointer = startOfPage;		
		cos  = new PDPageContentStream(document, page);		
	}

	private void endPage() throws IOException{
		cos.close(); // close the previous section
	}

	private void addLine(String line, int pgDec) throws IOException{
		// Below the bottom margin the line goes to the top of a new page, in the raw data font.
		if (pgPointer < 70) {
			endPage();
			startNewPage();
			cos.setFont( PDType1Font.COURIER, 10 );
			cos.setLeading(10.0f);
		}
		cos.beginText();
		// Text sits at x=60; the cursor then drops by pgDec, which is 16 after a dump title and 8
		// per data line.
		cos.newLineAtOffset(60, pgPointer);
		cos.showText(line);
		cos.endText();
		pgPointer  -= pgDec;
	}

	private void addEyeDiagram(int lane) throws IOException{

		int scaleY = 1;
		File file = new File(String.format(BravaRa.getAppDataDirectory() + File.separator + "temp%03d.png",tempCounter));
		tempCounter++;

		EyeData data = model.getEyeData( lane );

		int scaleX;

		if( data != null )
		{			
			// Narrow eyes are scaled up more: width 60 uses 6 (360 pixels), 100 uses 3 (300), and
			// 200 stays at 1.
			if (data.getSizeX() <= 66){
				scaleX = 6;			
			} else if (data.getSizeX() <= 130){
				scaleX = 3;
			}
			else
			{
				scaleX = 1;
			}

			data.toFile(file, scaleX, scaleY);
			PDImageXObject pdImage = PDImageXObject.createFromFileByExtension(file,document);

			// y = cursor minus image height minus 40; for example, cursor 600 and height 100 give
			// 460. The cursor itself is not moved.
			cos.drawImage(pdImage, 50, pgPointer - data.getSizeY()*scaleY - 40);
			file.delete();
		}


	}


}
