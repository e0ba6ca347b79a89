/*
 * Declares a precheck step and a status-returning backstatus step.
 */
package com.renmefen.osrt.web.reportingformula.service;

public interface WorkFlowInterface
{
    public void precheck();
    public String backstatus();
}
