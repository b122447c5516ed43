package valnorex.android.megafonbalancewidget.model;

/**
 * Account data read from the personal-account site. Only the balance is always set; the other
 * fields stay null when the page does not show them.
 */
public class Balance {

	private double balance;
	private String phone;
	private String bonus;
	private String tarif;
	private String abonplata;
	private String abonplataWithout;

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getBonus() {
		return bonus;
	}

	public void setBonus(String bonus) {
		this.bonus = bonus;
	}

	public String getTarif() {
		return tarif;
	}

	public void setTarif(String tarif) {
		this.tarif = tarif;
	}

	public String getAbonplata() {
		return abonplata;
	}

	public void setAbonplata(String abonplata) {
		this.abonplata = abonplata;
	}

	public String getAbonplataWithout() {
		return abonplataWithout;
	}

	public void setAbonplataWithout(String abonplataWithout) {
		this.abonplataWithout = abonplataWithout;
	}
}
