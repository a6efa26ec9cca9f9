// Stand-in for the host platform: the open pages of the session, by page id; opening a page runs its life cycle.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.FormMeta;
import kd.bos.host.MetaRepo;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = Collections.synchronizedMap(new LinkedHashMap<>());

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    public boolean existView(String pageId) {
        return getView(pageId) != null;
    }

    /** The open pages of a form (the host's view of what the client shows). */
    public List<IFormView> getViews(String formId) {
        List<IFormView> list = new ArrayList<>();
        for (IFormView view : new ArrayList<>(views.values())) {
            if (formId.equals(view.getFormShowParameter().getFormId())) {
                list.add(view);
            }
        }
        return list;
    }

    public void register(IFormView view) {
        views.put(view.getPageId(), view);
    }

    /** The page of the form (or list of the entity) opened last and still open, or null. */
    @SuppressWarnings("unchecked")
    public <T extends FormView> T lastView(String formId) {
        FormView last = null;
        for (IFormView view : new ArrayList<>(views.values())) {
            if (view.getEntityId().equals(formId)) {
                last = (FormView) view;
            }
        }
        return (T) last;
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }

    /** The open form or list that a page opened, by its form or entity id; null when there is none. */
    public FormView getChildView(String parentPageId, String formId) {
        for (IFormView view : new ArrayList<>(views.values())) {
            if (parentPageId.equals(view.getFormShowParameter().getParentPageId()) && formId.equals(view.getEntityId())) {
                return (FormView) view;
            }
        }
        return null;
    }

    /** Opens a form, or a list for a ListShowParameter, as the client asks; gives the view (closed when cancelled). */
    public FormView show(FormShowParameter parameter) {
        if (parameter instanceof ListShowParameter) {
            return new ListView((ListShowParameter) parameter).open();
        }
        FormMeta meta = MetaRepo.form(parameter.getFormId());
        if (meta == null) {
            throw new KDException("No metadata for form " + parameter.getFormId());
        }
        return new FormView(meta, parameter).open();
    }

    /** The host opens a form as a new record, as the first page of the session. */
    public FormView showForm(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return show(parameter);
    }

    /** The host opens the list of an entity, as the first page of the session. */
    public ListView showList(String entityId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityId);
        return (ListView) show(parameter);
    }
}
