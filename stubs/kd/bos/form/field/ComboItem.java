// Stand-in of the host platform API: one choice of a drop-down list.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public record ComboItem(LocaleString caption, String value) {
}
