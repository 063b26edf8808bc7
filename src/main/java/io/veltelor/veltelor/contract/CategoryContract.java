/*
 * Declares an empty category view type inside a contract that has no other members.
 */
package io.veltelor.veltelor.contract;

public interface CategoryContract {
    public interface CategoryView {

    }
}
