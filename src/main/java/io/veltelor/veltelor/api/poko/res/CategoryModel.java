/*
 * Binds ServerResponse to a list of nested Category entries, each holding an id, a name and a
 * chosen flag; Category is an inner class, so it needs an enclosing instance.
 */
package io.veltelor.veltelor.api.poko.res;

import java.util.List;

public class CategoryModel extends ServerResponse<List<CategoryModel.Category>> {

    public class Category {
        public long id;
        public String name;
        public boolean chosen;

        public Category() {

        }

        public Category(long id, String name, boolean chosen) {
            this.id = id;
            this.name = name;
            this.chosen = chosen;
        }
    }
}
