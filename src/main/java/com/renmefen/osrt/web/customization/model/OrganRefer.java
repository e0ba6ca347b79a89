/*
 * Maps a row of osrt_organ_refer, keyed by organ id, with the address, type and code an organ
 * refers to. Two transient fields carry the organ name and a nested list of further OrganRefer
 * objects, and neither is stored in the table.
 */
package com.renmefen.osrt.web.customization.model;

import java.util.List;

import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Table(name = "osrt_organ_refer")
public class OrganRefer {
	
	/**
	 * organId is the primary key, so the generic mapper's key lookups and updates go by this
	 * field.
	 */
	@Id
	private String organId;
	private String referToAddress;
	private String referToType; 
	private String referToCode;
	/**
	 * Transient fields are left out of the generated SQL, so whoever builds the object must fill
	 * them.
	 */
	@Transient
	private String organName;
	/**
	 * refer holds a list of the same type, letting one OrganRefer carry others beneath it.
	 */
	@Transient
	private List<OrganRefer> refer;
	
	public String getOrganId() {
		return organId;
	}
	public void setOrganId(String organId) {
		this.organId = organId;
	}
	public String getReferToAddress() {
		return referToAddress;
	}
	public void setReferToAddress(String referToAddress) {
		this.referToAddress = referToAddress;
	}
	public String getReferToType() {
		return referToType;
	}
	public void setReferToType(String referToType) {
		this.referToType = referToType;
	}
	public String getReferToCode() {
		return referToCode;
	}
	public void setReferToCode(String referToCode) {
		this.referToCode = referToCode;
	}
	
	public String getOrganName() {
		return organName;
	}
	public void setOrganName(String organName) {
		this.organName = organName;
	}
	public List<OrganRefer> getRefer() {
		return refer;
	}
	public void setRefer(List<OrganRefer> refer) {
		this.refer = refer;
	}
}
