/*
 * Binds ServerResponse to nested Code, a wrapper for one boxed Long code, so possibly null,
 * exposed by getCode.
 */
package io.veltelor.veltelor.api.poko.res;

public class JoinRequestModel extends ServerResponse<JoinRequestModel.Code> {
    public class Code {
        public Long code;

        public Code(Long code) {
            this.code = code;
        }

        public Long getCode() {
            return this.code;
        }
    }
}
