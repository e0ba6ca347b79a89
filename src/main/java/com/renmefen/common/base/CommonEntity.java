package com.renmefen.common.base;

import com.alibaba.fastjson.JSONObject;

/**
 * A free-form record (tree nodes, menu entries, result rows). Being a fastjson JSONObject it is a
 * Map that serialises as a plain JSON object and can be read back by fastjson and MyBatis.
 */
public class CommonEntity extends JSONObject {

    private static final long serialVersionUID = 1L;

    public CommonEntity() {
        // true asks fastjson for an ordered map, so keys keep their insertion order when
        // serialised.
        super(true);
    }

    /** Same as put, returning this entity for chaining. */
    public CommonEntity set(String key, Object value) {
        put(key, value);
        return this;
    }
}
