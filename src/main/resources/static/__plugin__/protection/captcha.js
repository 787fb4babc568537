// Fills each reCAPTCHA v3 token field before its form is submitted.
document.querySelectorAll('input[data-captcha-v3]').forEach(function (field) {
    field.form.addEventListener('submit', function (event) {
        if (field.value) {
            return;
        }
        event.preventDefault();
        grecaptcha.ready(function () {
            grecaptcha.execute(field.dataset.sitekey, {action: 'login'}).then(function (token) {
                field.value = token;
                field.form.submit();
            });
        });
    });
});
