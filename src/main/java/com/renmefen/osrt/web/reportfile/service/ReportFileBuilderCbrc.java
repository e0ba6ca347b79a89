/*
 * Serializes one report entry into an XML document whose CbrcReports root holds a single Report
 * element. SAX events go through an identity TransformerHandler into an in-memory buffer. build
 * opens the document, then each private builder nests the next level: root, Report with its
 * attributes, Info, one Data block per report range, Rows and Cells. Report attributes come from
 * the CbrcBuilder inside the config bean, and cells are filtered by row and column ranges and the
 * submit-cell list. The handler, the buffer and one reused attribute list are instance fields
 * shared by every step.
 */
package com.renmefen.osrt.web.reportfile.service;

import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.osrt.web.customization.builder.CbrcBuilder;
import com.renmefen.osrt.web.reportfile.model.ReportConfigInfo;
import com.renmefen.report.web.report.model.json.DataMeta;
import com.renmefen.report.web.report.model.json.ReportEntry;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ReportFileBuilderCbrc implements ReportFileBuilder{

	private static final String CBRCREPORTS_ELEMENT = "CbrcReports";
	private static final String CBRCREPORTS_ATTRIBUTE_XMLNS = "xmlns";
	/**
	 * The default namespace is written as a plain xmlns attribute, because all elements are
	 * emitted with empty namespace URIs and qualified names only.
	 */
	private static final String CBRCREPORTS_ATTRIBUTE_VALUE_XMLNS = "http://www.cbrc.gov.cn/report/1104";
	
	private static final String CBRCREPORTS_REPORT_ELEMENT = "Report";
	private static final String CBRCREPORTS_REPORT_ATTRIBUTE_VERSIONID = "VersionId";
	private static final String CBRCREPORTS_REPORT_ATTRIBUTE_UNIT = "Unit";
	/**
	 * ReportDate is the one Report attribute taken from the config bean; the others come from the
	 * CbrcBuilder.
	 */
	private static final String CBRCREPORTS_REPORT_ATTRIBUTE_REPORTDATE = "ReportDate";
	private static final String CBRCREPORTS_REPORT_ATTRIBUTE_REPCODE = "RepCode";
	private static final String CBRCREPORTS_REPORT_ATTRIBUTE_RANGE = "Range";
	private static final String CBRCREPORTS_REPORT_ATTRIBUTE_CURRENCY = "Currency";
	
	private static final String CBRCREPORTS_REPORT_INFO_ELEMENT = "Info";
	private static final String CBRCREPORTS_REPORT_INFO_TABULATOR_ELEMENT = "Tabulator";
	private static final String CBRCREPORTS_REPORT_INFO_AUDITOR_ELEMENT = "Auditor";
	private static final String CBRCREPORTS_REPORT_INFO_PRINCIPAL_ELEMENT = "Principal";
	
	private static final String CBRCREPORTS_REPORT_DATA_ELEMENT = "Data";
	/**
	 * The part attribute numbers the Data blocks from 0, one block per report range.
	 */
	private static final String CBRCREPORTS_REPORT_DATA_ATTRIBUTE_PART = "part";
	
	private static final String CBRCREPORTS_REPORT_DATA_ROW_ELEMENT = "Row";
	/**
	 * id serves both Row, where it is the 1-based row number, and Cell, where it is the column
	 * letters.
	 */
	private static final String CBRCREPORTS_REPORT_DATA_ROW_CELL_ATTRIBUTE_ID = "id";
	private static final String CBRCREPORTS_REPORT_DATA_ROW_CELL_ELEMENT = "Cell";
	
	/**
	 * These values are applied to the transformer as UTF-8 encoding and indentation switched on.
	 */
	private static final String ENCODING = "UTF-8";
	private static final String INDENT = "yes";
	
	/**
	 * Receives the SAX events and serializes them into bos; it is created once, in the
	 * constructor.
	 */
	private TransformerHandler handler ;
	/**
	 * A single attribute list reused for every element; it is cleared before the Report, Data, Row
	 * and Cell attributes are added, so earlier attributes do not carry over.
	 */
	private AttributesImpl atts;
	/**
	 * In-memory target of the XML; build copies it out with toByteArray.
	 */
	private ByteArrayOutputStream bos;
	
	public ReportFileBuilderCbrc(){
		// A TransformerHandler from newTransformerHandler() with no stylesheet copies the incoming
		// SAX events unchanged to its result, which is how the XML text is produced.
		SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
		atts = new AttributesImpl();
		bos = new ByteArrayOutputStream();
		try {
			handler = factory.newTransformerHandler();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		}
		Transformer transformer = handler.getTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, ENCODING);// 设置xml文件的编码为ENCODING
		transformer.setOutputProperty(OutputKeys.INDENT, INDENT);// 设置xml文件是否自动换行
		Result result = new StreamResult(bos);// xml输出到内存流bos
		// The result must be set before startDocument is called, which build does later.
		handler.setResult(result);	
	}
	
	/**
	 * Expects "entry" as a ReportEntry and "bean" as a ReportConfigInfo; the XML bytes go to out
	 * under "byteArray". An error while writing stops the build, so no partial document is handed on.
	 */
	public void build(Dto in,DtoImpl out) {
		ReportEntry entry = in.get("entry");
		ReportConfigInfo bean = in.get("bean");
		try {
			// The document events must enclose the whole tree, and endDocument completes the
			// serialized text in bos, so the bytes are taken only afterwards.
			handler.startDocument();
			buildCbrcReports(entry,bean);
			handler.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		out.put("byteArray", bos.toByteArray());
	}

	private void buildCbrcReports(ReportEntry entry,ReportConfigInfo bean)
			throws SAXException {
		// This relies on atts being empty, as it is on a new instance, because the list is not
		// cleared before xmlns is added.
		atts.addAttribute("", "", CBRCREPORTS_ATTRIBUTE_XMLNS, "", CBRCREPORTS_ATTRIBUTE_VALUE_XMLNS);
		handler.startElement("", "", CBRCREPORTS_ELEMENT, atts);
		buildReport(entry,bean);
		handler.endElement("", "", CBRCREPORTS_ELEMENT);
	}

	private void buildReport(ReportEntry entry,ReportConfigInfo bean) throws SAXException {
		// The config bean's payload is cast to CbrcBuilder; a payload of any other type fails here
		// with ClassCastException.
		CbrcBuilder cbrcBean = (CbrcBuilder)bean.getBean();
		atts.clear();
		atts.addAttribute("", "", CBRCREPORTS_REPORT_ATTRIBUTE_VERSIONID, "",cbrcBean.getVersionCode());
		atts.addAttribute("", "", CBRCREPORTS_REPORT_ATTRIBUTE_UNIT, "",cbrcBean.getUnit());
		atts.addAttribute("", "", CBRCREPORTS_REPORT_ATTRIBUTE_REPORTDATE, "",bean.getReportDate());
		// RepCode takes the builder's refer-to code rather than the report id.
		atts.addAttribute("", "", CBRCREPORTS_REPORT_ATTRIBUTE_REPCODE, "",cbrcBean.getReferToCode());
		atts.addAttribute("", "", CBRCREPORTS_REPORT_ATTRIBUTE_RANGE, "",cbrcBean.getRange());
		atts.addAttribute("", "", CBRCREPORTS_REPORT_ATTRIBUTE_CURRENCY, "",cbrcBean.getCurrency());
		handler.startElement("", "",CBRCREPORTS_REPORT_ELEMENT , atts);
		buildInfo(bean);
		// Info is written before the Data parts, which fixes the child order inside Report.
		buildData(entry.getDataMeta(),cbrcBean);
		handler.endElement("", "",CBRCREPORTS_REPORT_ELEMENT);
	}
	
	private void buildInfo(ReportConfigInfo bean) throws SAXException {
		// Info and its three children carry no attributes, so null is passed instead of atts.
		handler.startElement("", "",CBRCREPORTS_REPORT_INFO_ELEMENT , null);
		
		handler.startElement("", "",CBRCREPORTS_REPORT_INFO_TABULATOR_ELEMENT , null);
		// Each getter is called twice, once for the text and once for its length; a null
		// tabulator, auditor or principal throws NullPointerException.
		handler.characters(bean.getTabulator().toCharArray(), 0, bean.getTabulator().length());
		handler.endElement("", "", CBRCREPORTS_REPORT_INFO_TABULATOR_ELEMENT);
		
		handler.startElement("", "",CBRCREPORTS_REPORT_INFO_AUDITOR_ELEMENT , null);
		handler.characters(bean.getAuditor().toCharArray(), 0, bean.getAuditor().length());
		handler.endElement("", "", CBRCREPORTS_REPORT_INFO_AUDITOR_ELEMENT);
		
		handler.startElement("", "",CBRCREPORTS_REPORT_INFO_PRINCIPAL_ELEMENT , null);
		handler.characters(bean.getPrincipal().toCharArray(), 0, bean.getPrincipal().length());
		handler.endElement("", "", CBRCREPORTS_REPORT_INFO_PRINCIPAL_ELEMENT);
		
		handler.endElement("", "", CBRCREPORTS_REPORT_INFO_ELEMENT);
	}

	private void buildData(DataMeta table, CbrcBuilder cbrcBean) throws SAXException {
		// The report grid, with the outer list indexed by row and each inner list by column.
		List<List<CellDataMetaable>> rows  = table.getCellDataMetas();
		// Every range rescans all rows, so a row covered by two ranges appears in both Data parts.
		for (int i = 0; i < cbrcBean.getReportRanges().size(); i++) {
			Integer[] ranges = cbrcBean.getReportRanges().get(i);
			atts.clear();
			atts.addAttribute("", "", CBRCREPORTS_REPORT_DATA_ATTRIBUTE_PART, "",""+i);
			handler.startElement("", "",CBRCREPORTS_REPORT_DATA_ELEMENT , atts);
			for (int j = 0;j < rows.size(); j++) {
				// Rows are numbered from 1 for the range check and the id, while the columns in
				// buildCell stay 0-based.
				buildRow(rows.get(j),j+1,ranges,cbrcBean.getSubmitCell());
			}
			handler.endElement("", "", CBRCREPORTS_REPORT_DATA_ELEMENT);
		}
	}

	private void buildRow(List<CellDataMetaable> columns,int rowId,Integer[] ranges,List<String> submitCells) throws SAXException {
		// A row outside the range produces no Row element at all, rather than an empty one.
		if(!isContainRow(ranges, rowId)){
			return ;
		}
		atts.clear();
		// For example, the first grid row gets id 1.
		atts.addAttribute("", "", CBRCREPORTS_REPORT_DATA_ROW_CELL_ATTRIBUTE_ID, "",""+rowId);
		handler.startElement("", "",CBRCREPORTS_REPORT_DATA_ROW_ELEMENT , atts);
		buildCell(columns,ranges,submitCells);
		handler.endElement("", "", CBRCREPORTS_REPORT_DATA_ROW_ELEMENT);
	}

	private void buildCell(List<CellDataMetaable> columns,Integer[] ranges,List<String> submitCells) throws SAXException {
		for (int i = 0;i < columns.size(); i++) {
			CellDataMetaable cell = columns.get(i);
			// A cell is written only if its 0-based column lies inside the range and its
			// generate-format string is in the submit list; other cells are skipped.
			if(isContainCol(ranges, i) && submitCells.contains(cell.getGenerateFormat())){
				Object data = cell.getData();
				atts.clear();
				// The 0-based index is shifted to 1-based before conversion, so index 0 gives A,
				// 25 gives Z and 26 gives AA.
				atts.addAttribute("", "", CBRCREPORTS_REPORT_DATA_ROW_CELL_ATTRIBUTE_ID, "",numberToLetter(i+1));
				handler.startElement("", "",CBRCREPORTS_REPORT_DATA_ROW_CELL_ELEMENT , atts);
				
				// The cell value is written as its toString text; a null data value throws
				// NullPointerException.
				String value = data.toString();
				handler.characters(value.toCharArray(), 0, value.length());
				
				handler.endElement("", "", CBRCREPORTS_REPORT_DATA_ROW_CELL_ELEMENT);
			}
		}
	}
	
	/**
	 * 将数字转换为字母
	 */
	private static String numberToLetter(int columnIndex){
		// Expects a 1-based column number; zero or a negative number returns null.
		if (columnIndex<=0) {
			return null;
		}
		String columnStr = "";
		// Shifts to 0-based so that 0 maps to 'A' through 0x41.
		columnIndex--;
		do {
			// After the first letter one is subtracted, because the lettering has no zero digit.
			// For 27 the first pass gives A and leaves 1, which becomes 0 and gives A again, so
			// the result is AA rather than BA.
			if (columnStr.length()>0) {
				columnIndex--;
			}
			columnStr = ((char)(columnIndex%26+0x41)) + columnStr;
			// Drops the remainder and divides by 26; 26 becomes 1 and 25 becomes 0, which ends the
			// loop.
			columnIndex = (columnIndex-columnIndex%26)/26;
		} while (columnIndex>0);
		return columnStr;
	}
	
	private static boolean isContainRow(Integer[] ranges, int row) {
		// ranges holds startRow, startCol, endRow and endCol, with inclusive bounds; with
		// {2,0,5,3}, rows 2 through 5 pass.
		return row >= ranges[0] && row <= ranges[2];
	}
	
	private static boolean isContainCol(Integer[] ranges, int col) {
		// The column bounds are inclusive and are compared with the 0-based index, so ranges[1] =
		// 0 includes column A.
		return col >= ranges[1] && col <= ranges[3];
	}
}
