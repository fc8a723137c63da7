package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;

// Stand-in for a form view on the client: it records what it was asked to show, open, tell or refresh,
// so the launcher and tests can read it.
public class RecordingFormView implements IFormView {

    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<String> openedUrls = new ArrayList<>();
    public final List<String> tips = new ArrayList<>();
    public final List<String> updatedKeys = new ArrayList<>();
    private final IDataModel model;

    public RecordingFormView(IDataModel model) {
        this.model = model;
    }

    public IDataModel getModel() {
        return model;
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public void openUrl(String url) {
        openedUrls.add(url);
    }

    public void showTipNotification(String message) {
        tips.add(message);
    }

    public void updateView(String key) {
        updatedKeys.add(key);
    }
}
