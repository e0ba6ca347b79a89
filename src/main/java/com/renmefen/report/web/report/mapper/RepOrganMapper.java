/*
 * Generic tk.mybatis mapper over RepOrgan rows; TreeCacheService loads every tree through
 * selectByExample.
 */
package com.renmefen.report.web.report.mapper;

import com.renmefen.report.web.report.model.RepOrgan;

import tk.mybatis.mapper.common.Mapper;

public interface RepOrganMapper extends Mapper<RepOrgan> {
}
