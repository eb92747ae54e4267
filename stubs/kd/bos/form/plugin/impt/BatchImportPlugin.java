// Stand-in of the host platform API: the base of batch import plug-ins, with the host's defaults.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;

public class BatchImportPlugin {
    private String billFormId;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getDefaultImportType() {
        return null;
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }

    public String getDefaultKeyFields() {
        return null;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }
}
