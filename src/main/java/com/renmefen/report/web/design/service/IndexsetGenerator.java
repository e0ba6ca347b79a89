package com.renmefen.report.web.design.service;

/**
 * Names the logger of the make tasks. The tasks themselves run through osrt's processor
 * (osrt/dataMakeTask, which DataMakeService.initTask is to name), so this class has no members.
 */
public class IndexsetGenerator {
}
