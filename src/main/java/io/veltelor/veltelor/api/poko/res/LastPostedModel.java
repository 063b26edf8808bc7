/*
 * Binds ServerResponse to nested TimeStamp, which keeps its timestamp as a plain String rather
 * than a parsed date type.
 */
package io.veltelor.veltelor.api.poko.res;

public class LastPostedModel extends ServerResponse<LastPostedModel.TimeStamp> {

    public class TimeStamp {

        public String timestamp;

        public TimeStamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public String getTimestamp() {
            return this.timestamp;
        }
    }
}
