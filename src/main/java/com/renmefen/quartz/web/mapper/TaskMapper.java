package com.renmefen.quartz.web.mapper;

import com.renmefen.quartz.web.model.Task;

import tk.mybatis.mapper.common.Mapper;

/** qrtz_task rows */
public interface TaskMapper extends Mapper<Task> {
}
