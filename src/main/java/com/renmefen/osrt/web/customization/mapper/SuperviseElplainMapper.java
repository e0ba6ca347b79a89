/*
 * Generic tk.mybatis CRUD mapper for SuperviseElplain rows, adding no custom queries.
 */
package com.renmefen.osrt.web.customization.mapper;

import com.renmefen.osrt.web.customization.model.SuperviseElplain;

import tk.mybatis.mapper.common.Mapper;

public interface SuperviseElplainMapper extends Mapper<SuperviseElplain> {
}
