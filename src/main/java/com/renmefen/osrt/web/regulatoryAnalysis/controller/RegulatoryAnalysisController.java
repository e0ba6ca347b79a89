/*
 * Maps the grade and assessment requests under osrt/regulatoryAnalysis to view names by appending
 * each page name to getBasePath().
 */
package com.renmefen.osrt.web.regulatoryAnalysis.controller;

import com.renmefen.common.base.BaseController;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("osrt/regulatoryAnalysis")
public class RegulatoryAnalysisController extends BaseController {
	
	@RequestMapping("grade")
	public String grade(){
		return this.getBasePath() + "grade";
	}
	
	@RequestMapping("assessment")
	public String assessment(){
		return this.getBasePath() + "assessment";
	}

	@Override
	protected String getBaseUrl() {
		return "osrt/regulatoryAnalysis";
	}
	
	@Override
	protected String getBasePath() {
		// The trailing slash is needed because the handlers append the page name directly; without
		// it grade would resolve to osrt/regulatoryAnalysisgrade.
		return "osrt/regulatoryAnalysis/";
	}
}
