/*
 * Gives TotalCheck the generic tk.mybatis Mapper operations with no added queries.
 */
package com.renmefen.osrt.web.checkcycle.mapper;

import com.renmefen.osrt.web.checkcycle.model.TotalCheck;

import tk.mybatis.mapper.common.Mapper;

public interface TotalCheckMapper extends Mapper<TotalCheck>{
}
