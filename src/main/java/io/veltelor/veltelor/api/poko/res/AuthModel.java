/*
 * Binds ServerResponse's type parameter to String; declares nothing beyond that.
 */
package io.veltelor.veltelor.api.poko.res;

public class AuthModel extends ServerResponse<String> {

}
