/*
 * Computes an employee contract's bonus figures from its contractual bonus, its percentage split
 * between individual and collective goals, and weighted goal achievements, then writes the results
 * back onto the contract. achievementCalculation sums weighting × achievement / 100 over goals
 * taken either from stored linked documents or from dialog rows. The linked-goal result is a
 * fraction, while the rows result is scaled to percent. bonusCalculation treats the individual
 * achievement as a fraction and the stored collective achievement as a percent.
 */
package de.norvovex.modules.employeeContractBonus;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Rows;

public class EmployeeContractBonus {
	
	/**
	 * Example: bonus 1000, split 60/40, collective achievement 68, individual achievement 0.9.
	 * That gives targets 600 and 400, actual amounts 540 and 272, and a payout of 812.
	 */
	public static Document bonusCalculation(Application application, Document employeeContract) {
		double contractualBonus = employeeContract.doubleValue("ContractualBonus");
		double individualGoalsPercent = employeeContract.doubleValue("IndividualGoalsPercent2");
		double collectiveGoalsPercent = employeeContract.doubleValue("CollectiveGoalsPercent2");
		double collectiveAchievement = employeeContract.doubleValue("CollectiveAchievement2");
		double individualBonusTarget = 0;
		double collectiveBonusTarget = 0;
		double individualAchievement = 0;
		double individualBonusIs = 0;
		double collectiveBonusIs = 0;
		double amountPaid = 0;
		
		ValueList individualGoals = employeeContract.collectionValue("IndividualGoals");
		
		if(contractualBonus != 0 && individualGoalsPercent != 0) {
			// Percent fields hold whole numbers, so 60 becomes 0.6.
			individualBonusTarget = contractualBonus * (individualGoalsPercent/100);
		}
		if(collectiveGoalsPercent != 0 || contractualBonus != 0) {
			collectiveBonusTarget = contractualBonus * (collectiveGoalsPercent/100);
		}
		// Returns a fraction, so it multiplies the target directly and is stored × 100 further
		// down.
		individualAchievement = EmployeeContractBonus.achievementCalculation(application, individualGoals);
		individualBonusIs = individualBonusTarget * individualAchievement;
		// A zero collective achievement is written back as an explicit 0, and the collective
		// amount stays 0.
		if(collectiveAchievement == 0) {
			employeeContract.setValue("CollectiveAchievement2", new Value(0));
		} else if (collectiveBonusTarget != 0) {
			// The collective achievement is stored in percent, the same way the dialog computes
			// it, hence the division by 100.
			collectiveBonusIs = collectiveBonusTarget * (collectiveAchievement/100);
		}
		amountPaid = individualBonusIs + collectiveBonusIs;
		// payout is capped at 125% and dropped below 75% of the contractual bonus
		if(amountPaid >= (contractualBonus*1.25)) {
			// With a bonus of 1000, totals of 1250 or more pay 1250, and totals of 750 or less pay
			// 0.
			amountPaid = contractualBonus*1.25;
		} else if (amountPaid <= contractualBonus*0.75) {
			amountPaid = 0;
		}
		employeeContract.setValue("IndividualBonusTarget", individualBonusTarget);
		employeeContract.setValue("CollectiveBonusTarget", collectiveBonusTarget);
		employeeContract.setValue("IndividualAchievement2", individualAchievement*100);
		employeeContract.setValue("IndividualBonusIs", individualBonusIs);
		employeeContract.setValue("CollectiveBonusIs", collectiveBonusIs);
		employeeContract.setValue("AmountPaid", amountPaid);
		
		// Returns the same document, changed in place and not saved here.
		return employeeContract;	
	}
	
	public static double achievementCalculation(Application application, Rows rows) {
		// Passes null for the goal list so only the rows branch runs and the result is scaled to
		// percent.
		return achievementCalculation(application, null, rows);
	}
	
	public static double achievementCalculation(Application application, ValueList individualGoals) {
		return achievementCalculation(application, individualGoals, null);
	}
	
	private static double achievementCalculation(Application application, ValueList individualGoals, Rows rows) {
		double result = 0;
		ValueList weighting = new ValueList();
		ValueList goalAchievement = new ValueList();

		try {
			// Linked goals are loaded one by one. If a goal document is missing, the loop stops
			// and the error is logged, but the goals read before it still count.
			if (rows == null && individualGoals != null && !individualGoals.isEmpty()) {
				for (Value individualGoalValue : individualGoals) {
					Document individualGoalDoc;

					individualGoalDoc = application.load(individualGoalValue.documentLinkValue());

					weighting.add(individualGoalDoc.doubleValue("Weighting2"));
					goalAchievement.add(individualGoalDoc.doubleValue("GoalAchievement"));
				}
			} else if (individualGoals == null && rows != null && rows.size() != 0) {
				
				for (int i = 0; i< rows.size(); i++) {
					Document individualGoalDoc;

					individualGoalDoc = rows.getDocument(i);

					weighting.add(individualGoalDoc.doubleValue("Weighting2"));
					goalAchievement.add(individualGoalDoc.doubleValue("GoalAchievement"));
				}
			}
		} catch (DataNotFoundException e) {
			application.log(e);
		}

		// Goals with zero weighting or zero achievement add nothing. Weights are not normalised,
		// so weights summing above 1 can exceed 100%.
		for (int i = 0; i < weighting.size(); i++) {
			double weightingValue = weighting.get(i).doubleValue();
			double goalAchievementValue = goalAchievement.get(i)
					.doubleValue();
			if (goalAchievementValue != 0 && weightingValue != 0) {
				result += weightingValue * (goalAchievementValue / 100);
			}
		}
		
		// results from dialog rows are returned as percent
		if (rows != null && individualGoals == null) {
			result = result*100;
		}
		
		return result;
	}
	
	
}
