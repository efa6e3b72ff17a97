/*
 * Answers the team calendar's AJAX requests by dispatching on the "type" request parameter to one
 * TeamCalendar instance owned by the plugin. The json method serves read requests and commit
 * serves write requests; both read the first line of the UTF-8 request body as JSON, call the
 * matching TeamCalendar method and pass its result to send. send wraps that result together with
 * any problems the calendar collected, then clears them. register maps the backend name
 * "teamcalendar", the same name the view sets as its ext plugin, to this class. Both handlers are
 * synchronized, so calls on one plugin instance reach the shared calendar one at a time.
 */
package de.norvovex.calendar.ajax;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.plugin.ExtPlugin;
import com.cyteto.v20.ajax.extjs.plugin.ExtPlugins;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.DocumentLink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TeamCalendarExtPlugin extends ExtPlugin {

	/**
	 * One calendar per plugin instance, kept across requests, so problems and changes recorded by
	 * one call stay visible until send or a discard clears them.
	 */
	private TeamCalendar teamCalendar;

	public TeamCalendarExtPlugin(Application application, Long jsonId, DocumentLink control) {
		super(application, jsonId, control);

		this.teamCalendar = new TeamCalendar(application);
	}

	public static void register() {
		ExtPlugins.registerBackend("teamcalendar", TeamCalendarExtPlugin.class.getCanonicalName());
	}

	@Override
	public synchronized void json(String jsonid, HttpServletRequest req, HttpServletResponse res, GuiRuntime guiRuntime) {
		// Get calendar parameters
		String type = req.getParameter("type");
		// start and end are passed on as raw strings; only the data, holidays and workingtimes
		// types use them.
		String start = req.getParameter("start");
		String end = req.getParameter("end");

		// With no type, nothing at all is written to the response.
		if (!J.isEmpty(type)) {
			BufferedReader reader = null;
			PrintWriter out = null;
			try {
				// read data from request in case it is needed
				reader = new BufferedReader(new InputStreamReader(req.getInputStream(), "utf-8"));
				// Only the first line of the body is read, so the client must send its JSON on a
				// single line; an empty body gives null.
				String json = reader.readLine();

				out = res.getWriter();

	            String link = req.getParameter("link");
	            String emp = req.getParameter("emp");
				Object response = null;

				// A discard drops pending changes and then falls through to the data branch, so
				// the client gets fresh data for start, end and emp in the same response.
				if ("discard".equals(type)) {
					teamCalendar.clearChanges();
					type = "data";
				}

				if ("reload".equals(type)) {
					teamCalendar.reload();
				} else if ("data".equals(type)) {
					response = teamCalendar.getData(start, end, emp);
				} else if ("employees".equals(type)) {
					response = teamCalendar.getEmployees(link);
				} else if ("fields".equals(type)) {
					response = teamCalendar
							.getRequiredFields(link, json);
				} else if ("holidays".equals(type)) {
					response = teamCalendar.getHolidays(start, end);
				} else if ("unitmembers".equals(type)) {
					response = teamCalendar.getUnitMembers(link);
				} else if ("plannings".equals(type)) {
					response = teamCalendar.getPlannings(link);
				} else if ("workingtimes".equals(type)) {
					response = teamCalendar.getWorkingTimes(link, start, end);
				}

				// For reload or an unknown type, response stays null and send writes an object
				// without a "data" key, for example {} when there are no problems.
				send(out, response);
			} catch (Throwable e) {
				// Any failure, including a JSON error inside send, is only logged, so the client
				// may receive no output or partial output.
				BsmLogger.log(e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
				if (out != null) {
					out.close();
				}
			}
		}
	}

	public synchronized void commit(String jsonid, HttpServletRequest req, HttpServletResponse res, GuiRuntime guiRuntime) {
		String type = req.getParameter("type");

		if (!J.isEmpty(type)) {
			BufferedReader reader = null;
			PrintWriter out = null;
			try {
				reader = new BufferedReader(new InputStreamReader(req.getInputStream(), "utf-8"));
				String json = reader.readLine();

				out = res.getWriter();

				String link = req.getParameter("link");
				Object response = null;

				// The cache, userPref, createTemplate and updateTemplate types return nothing, so
				// their reply carries only problems, if any.
				if ("save".equals(type)) {
					response = teamCalendar.setData(json, true);
				} else if ("remove".equals(type)) {
					response = teamCalendar.remove(link);
				} else if ("cache".equals(type)) {
					teamCalendar.cacheData(json);
				} else if ("userPref".equals(type)) {
					teamCalendar.setUserPref(json);
				} else if ("plannings".equals(type)) {
					response = teamCalendar.setPlannings(json);
				} else if ("createTemplate".equals(type)) {
					teamCalendar.createTemplate(json);
				} else if ("updateTemplate".equals(type)) {
					teamCalendar.updateTemplate(json);
				} else if ("copy".equals(type)) {
					response = teamCalendar.copy(json);
				}

				send(out, response);
			} catch (Throwable e) {
				BsmLogger.log(e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	private void send(PrintWriter out, Object response) throws JSONException {
		JSONObject data = new JSONObject();

		if (response != null) {
			data.put("data", response);
		}

		// For example, a result r plus collected problems p yields {"data": r, "problems": p}.
		if (teamCalendar.hasProblems()) {
			data.put("problems", teamCalendar.getProblemsJSON());
		}

		out.println(data);

		// Clearing after each write means a problem is reported only once; if put or println
		// throws first, the problems are kept for the next response.
		teamCalendar.clearProblems();
	}

	/**
	 * Return {@link TeamCalendar} of this backend
	 *
	 * @return TeamCalendar
	 */
	public TeamCalendar getTeamCalendar() {
		return teamCalendar;
	}

	@Override
	public boolean close(String jsonid, HttpServletRequest req, HttpServletResponse res, GuiRuntime guiRuntime) {
		// The value never changes, so this handler never refuses to close the view.
		boolean mayClose = true;

		PrintWriter out = null;
		JSONObject root = new JSONObject();
		try {
			out = res.getWriter();

			root.put("close", mayClose);
		} catch (Exception ex) {
			BsmLogger.logger.fatal(ex.getMessage(), ex);
			out.println("[{ id: '" + jsonid + ".e" + "'; text: '" + ex.getMessage() + "' }]");
		}

		if (root != null) {
			out.println(root.toString());
		}
		out.close();

		return mayClose;
	}
}
