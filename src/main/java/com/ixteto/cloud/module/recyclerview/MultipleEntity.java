/*
 * Marks an item with an integer type code, for lists with several item kinds.
 */
package com.ixteto.cloud.module.recyclerview;

public interface MultipleEntity {
    int getItemType();
}
