/*
 * tk.mybatis mapper supplying the generic single-table operations for OsrtDictionary entities.
 */
package com.renmefen.osrt.web.dictionary.mapper;

import com.renmefen.osrt.web.dictionary.model.OsrtDictionary;

import tk.mybatis.mapper.common.Mapper;

public interface OsrtDictionaryMapper extends Mapper<OsrtDictionary> {
	
}
