/*
 * Binds ServerResponse's type parameter to String and adds no members of its own.
 */
package io.veltelor.veltelor.api.poko.res;

public class APIError extends ServerResponse<String> {

}
