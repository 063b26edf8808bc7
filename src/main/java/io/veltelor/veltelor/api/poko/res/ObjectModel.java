/*
 * Binds ServerResponse's type parameter to Object, the widest possible type, adding no members.
 */
package io.veltelor.veltelor.api.poko.res;

public class ObjectModel extends ServerResponse<Object> {

}
