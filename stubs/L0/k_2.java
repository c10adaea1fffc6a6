// Stand-in for the Firebase app's options, under the program's own name.
package L0;

public final class k_2 {
    private final String apiKey;

    private k_2(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    // The builder. The application, project and sender ids are taken but not needed here.
    public static final class b_2 {
        private String apiKey;

        public b_2 c(String applicationId) {
            return this;
        }

        public b_2 b(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public b_2 e(String projectId) {
            return this;
        }

        public b_2 d(String senderId) {
            return this;
        }

        /**
         * Unlike FirebaseOptions, this builds without an application id.
         */
        public k_2 a() {
            return new k_2(apiKey);
        }
    }
}
