// Stand-in of the host platform API: the choices of the import start form.
package kd.bos.form.plugin;

public class ImportStartData {
    public enum ImportStartTypeEnum {
        OVERRIDE("override");

        private final String type;

        ImportStartTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
