/*
 * Stand-in for the platform's list view with the form engine's part: the plug-in's filter and order pick
 * the rows of the form's entity from the data store, on open and on each refresh; the user clicks toolbar
 * items and selects rows in the "billlistap" list.
 */
package kd.bos.list;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IListView extends IFormView {
    private final BillList billList = new BillList("billlistap");
    private DynamicObjectCollection rows;
    private int refreshCount;

    protected IListView(FormShowParameter formShowParameter, AbstractListPlugin plugin) {
        super(formShowParameter, plugin);
    }

    public static IListView openList(FormShowParameter formShowParameter, AbstractListPlugin plugin) {
        IListView view = new IListView(formShowParameter, plugin);
        view.bind();
        return view;
    }

    @Override
    protected void bind() {
        super.bind();
        loadRows();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadRows() {
        SetFilterEvent event = new SetFilterEvent();
        ((AbstractListPlugin) getPlugin()).setFilter(event);
        rows = QueryServiceHelper.query(getFormShowParameter().getFormId(), "*", event.getCustomQFilters().toArray(new QFilter[0]));
        if (event.getOrderBy() != null) {
            String[] order = event.getOrderBy().trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(row -> (Comparable) row.get(order[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void userClickItem(String itemKey) {
        ((ItemClickListener) getPlugin()).itemClick(new ItemClickEvent(this, itemKey));
    }

    public void userSelectRows(Object... primaryKeys) {
        billList.getSelectedRows().clear();
        for (Object primaryKey : primaryKeys) {
            billList.getSelectedRows().add(primaryKey);
        }
    }

    public void refresh() {
        refreshCount++;
        loadRows();
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    @Override
    public Control getControl(String key) {
        return billList.getKey().equals(key) ? billList : super.getControl(key);
    }
}
