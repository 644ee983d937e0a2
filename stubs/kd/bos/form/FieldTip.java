// Stand-in for the platform's field tip.
package kd.bos.form;

public class FieldTip {
    private String tip;
    private String fieldKey;
    private FieldTipsTypes tipsType;
    private FieldTipsLevel level;
    private boolean success;

    public enum FieldTipsTypes {
        others
    }

    public enum FieldTipsLevel {
        Info
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setTipsType(FieldTipsTypes tipsType) {
        this.tipsType = tipsType;
    }

    public void setLevel(FieldTipsLevel level) {
        this.level = level;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
