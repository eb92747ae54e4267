// Stand-in of the host platform API: a display text.
package kd.bos.dataentity.entity;

public record LocaleString(String text) {
}
