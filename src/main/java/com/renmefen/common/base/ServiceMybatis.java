package com.renmefen.common.base;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import tk.mybatis.mapper.common.Mapper;

/**
 * Base of the table services: the generic CRUD of the tk.mybatis mapper of T, found by its
 * generic type. It implements no interface, so the public methods of subclasses stay visible
 * on their (class-based) Spring proxies.
 *
 * @param <T> the entity type
 */
public abstract class ServiceMybatis<T> {

    /**
     * Spring matches this by the subclass's type argument, so each subclass needs exactly one
     * Mapper bean for its T.
     */
    @Autowired
    protected Mapper<T> mapper;

    /** The entity with this primary key, or null. */
    public T selectByPrimaryKey(Object key) {
        return mapper.selectByPrimaryKey(key);
    }

    /** Entities equal to the non-null properties of the example. */
    public List<T> select(T record) {
        return mapper.select(record);
    }

    /** The single entity matching the example, or null; more than one match is an error. */
    public T selectOne(T record) {
        return mapper.selectOne(record);
    }

    /** Entities matching a tk.mybatis Example. */
    public List<T> selectByExample(Object example) {
        return mapper.selectByExample(example);
    }

    /** Inserts only the non-null properties. */
    public int insertSelective(T record) {
        return mapper.insertSelective(record);
    }

    /**
     * Writes every column, null properties included: a null property clears its column, unlike the
     * selective update.
     */
    public int updateByPrimaryKey(T record) {
        return mapper.updateByPrimaryKey(record);
    }

    /** Updates only the non-null properties. */
    public int updateByPrimaryKeySelective(T record) {
        return mapper.updateByPrimaryKeySelective(record);
    }

    /**
     * Returns the number of rows deleted, 0 when no row has that key.
     */
    public int deleteByPrimaryKey(Object key) {
        return mapper.deleteByPrimaryKey(key);
    }
}
