/*
 * Contract for report file builders: build reads its inputs from in and may place results in out.
 */
package com.renmefen.osrt.web.reportfile.service;

import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;

public interface ReportFileBuilder {
	
	public void build(Dto in,DtoImpl out);
}
