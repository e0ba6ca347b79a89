/*
 * Generic tk.mybatis CRUD mapper for OrganRefer rows, with no custom queries.
 */
package com.renmefen.osrt.web.customization.mapper;

import com.renmefen.osrt.web.customization.model.OrganRefer;

import tk.mybatis.mapper.common.Mapper;

public interface OrganReferMapper extends Mapper<OrganRefer>{


}
