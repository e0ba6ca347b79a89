package com.renmefen.common.base;

import java.io.Serializable;

/**
 * Base of the table entities. It carries no mapped fields, so the columns of a subclass are
 * exactly its own properties.
 *
 * @param <T> the entity type itself
 */
public abstract class BaseEntity<T> implements Serializable {

    /**
     * A fixed version id: changing it makes previously serialised instances unreadable.
     */
    private static final long serialVersionUID = 1L;
}
