/*
 * Binds ServerResponse to nested Code, which holds one public Long code and has no getter.
 */
package io.veltelor.veltelor.api.poko.res;

public class SettingsModel extends ServerResponse<SettingsModel.Code> {

    public class Code {

        public Long code;

        public Code(Long code) {
            this.code = code;
        }
    }
}
