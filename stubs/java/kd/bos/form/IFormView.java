package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

// Stand-in for the platform's view of an open form.
public interface IFormView {

    IDataModel getModel();

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void showTipNotification(String message);

    void updateView(String key);
}
