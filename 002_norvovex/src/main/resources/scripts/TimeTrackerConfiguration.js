// Time tracker configuration, read from the application path (scripts/TimeTrackerConfiguration.js)
// by de.norvovex.tracking_2.TimeTrackerScriptConfigurator, which hands in "tt" (the configurator)
// and "factory". Without further calls the defaults hold: every presence, all jobs and breaks may
// be booked, and the periods of one table (each presence, the jobs, the breaks) may not overlap.
// Calls such as tt.doNotOverlap( [ tt.JOBS, "Present" ] ) or tt.maxTimeIsPersonDay( [ tt.JOBS ] )
// add to that.
